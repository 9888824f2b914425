/*
 * Suspends until the given device account finishes its unlink call.
 */
package studio.quarilix.android

internal suspend fun cancelAccountLink(account: DeviceAccount) {
  account.unlink()
}
