/*
 * Delegates to the account's refresh and suspends until it returns.
 */
package studio.quarilix.android

internal suspend fun checkAccountLink(account: DeviceAccount) {
  account.refresh()
}
