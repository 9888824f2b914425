// Stand-in for Google Mobile Ads' rewarded ad: it always loads, and show runs the registered callbacks
// (shown, reward earned, dismissed) with nothing on screen. The custom data of each earned reward is kept in
// earnedCustomData, for a test to report as the ad network's server-side verification would.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var verification: ServerSideVerificationOptions? = null

    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) {
        verification = options
    }

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        earnedCustomData += verification?.customData
        listener.onUserEarnedReward()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        val earnedCustomData = mutableListOf<String?>()

        fun load(activity: Activity, unit: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            callback.onAdLoaded(RewardedAd())
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class ServerSideVerificationOptions private constructor(val customData: String?) {
    class Builder {
        private var customData: String? = null

        fun setCustomData(data: String?) = apply { customData = data }

        fun build() = ServerSideVerificationOptions(customData)
    }
}
