/*
 * Hands the reward ad to the account's allowance, suspending until watchReward returns.
 */
package studio.quarilix.android

private suspend fun watchRewardAd(
    account: DeviceAccount,
    ad: TransferRewardAd,
) {
    account.allowance.watchReward(ad)
}
