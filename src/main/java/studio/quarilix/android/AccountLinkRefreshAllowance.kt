/*
 * Refreshes the account, and only after that returns, its allowance.
 */
package studio.quarilix.android

internal suspend fun refreshAccountLinkAndAllowance(account: DeviceAccount) {
  account.refresh()
  account.allowance.refresh()
}
