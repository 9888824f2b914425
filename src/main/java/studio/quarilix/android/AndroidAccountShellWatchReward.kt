/*
 * Hands the reward ad to the allowance's watchReward and suspends until done.
 */
package studio.quarilix.android

internal suspend fun watchAndroidAccountShellReward(account: DeviceAccount, ad: TransferRewardAd) {
  account.allowance.watchReward(ad)
}
