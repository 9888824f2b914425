/*
 * Declares a suspending show that takes a suspending loader for an optional token.
 */
package studio.quarilix.android

interface TransferRewardAd {
	suspend fun show(loadServerToken: suspend () -> String?): Boolean
}
