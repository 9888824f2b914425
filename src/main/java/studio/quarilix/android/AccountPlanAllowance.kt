/*
 * Suspends until the account's allowance finishes its own refresh call.
 */
package studio.quarilix.android

internal suspend fun refreshAccountPlanAllowance(account: DeviceAccount) {
  account.allowance.refresh()
}
