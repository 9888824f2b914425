/*
 * Suspends until the given device account finishes its start call.
 */
package studio.quarilix.android

internal suspend fun startAccountLink(account: DeviceAccount) {
  account.start()
}
