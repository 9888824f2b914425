/*
 * Suspends while the account's allowance refreshes; the account itself is not refreshed.
 */
package studio.quarilix.android

private suspend fun refreshAllowance(account: DeviceAccount) {
    account.allowance.refresh()
}
