/*
 * Suspends until the given device account finishes its refresh call.
 */
package studio.quarilix.android

internal suspend fun checkLinkApproval(account: DeviceAccount) {
  account.refresh()
}
