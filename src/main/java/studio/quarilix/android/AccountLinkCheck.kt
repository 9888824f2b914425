package studio.quarilix.android

/**
 * Suspends until account.refresh() returns; exceptions from it reach the caller.
 */
internal suspend fun refreshAccountLink1(account: DeviceAccount) {
  account.refresh()
}
