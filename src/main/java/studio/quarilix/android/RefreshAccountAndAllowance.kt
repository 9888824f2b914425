/*
 * Refreshes the account, then its allowance; an exception from the first skips the second.
 */
package studio.quarilix.android

private suspend fun refreshAccountAndAllowance(account: DeviceAccount) {
    account.refresh()
    account.allowance.refresh()
}
