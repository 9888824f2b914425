package studio.quarilix.android

/**
 * Suspends until account.unlink() returns; call only from a coroutine.
 */
internal suspend fun unlinkAccountLink6(account: DeviceAccount) {
  account.unlink()
}
