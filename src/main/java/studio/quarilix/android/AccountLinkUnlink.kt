/*
 * Delegates to the account's unlink and suspends until it returns.
 */
package studio.quarilix.android

internal suspend fun unlinkAccountLink(account: DeviceAccount) {
  account.unlink()
}
