/*
 * Suspends while the given account starts, delegating entirely to its start call.
 */
package studio.quarilix.android

private suspend fun startAccount(account: DeviceAccount) {
    account.start()
}
