/*
 * Suspends while the given account unlinks, delegating entirely to its unlink call.
 */
package studio.quarilix.android

private suspend fun unlinkAccount(account: DeviceAccount) {
    account.unlink()
}
