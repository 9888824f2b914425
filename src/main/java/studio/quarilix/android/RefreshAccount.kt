/*
 * Suspends while the given account refreshes, delegating entirely to its refresh call.
 */
package studio.quarilix.android

private suspend fun refreshAccount(account: DeviceAccount) {
    account.refresh()
}
