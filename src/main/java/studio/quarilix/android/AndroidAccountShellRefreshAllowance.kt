/*
 * Refreshes only the account's allowance, not the account itself, then returns.
 */
package studio.quarilix.android

internal suspend fun refreshAndroidAccountShellAllowance(account: DeviceAccount) {
  account.allowance.refresh()
}
