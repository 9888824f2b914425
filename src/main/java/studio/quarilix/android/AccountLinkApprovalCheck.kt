package studio.quarilix.android

/**
 * Suspends until account.refresh() returns; call only from a coroutine.
 */
internal suspend fun refreshAccountLink3(account: DeviceAccount) {
  account.refresh()
}
