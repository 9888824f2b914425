/*
 * Wires Google Mobile Ads and the User Messaging Platform consent SDK into Compose: a remembered
 * advertising session, two adaptive banner composables, and a rewarded ad flow. Callback-based SDK
 * calls are wrapped in suspendCancellableCoroutine so callers can await consent updates, form
 * dismissal, ad loading and ad display. The rewarded flow runs these in order: refresh consent,
 * show the form if needed, start the SDK, wait for it to be ready, load, attach server
 * verification data, then show. Every ad request goes through nonPersonalizedAdRequest.
 */
package studio.quarilix.android

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Returns null when no Activity is in composition; otherwise returns one session per Activity,
 * driven by three effects for consent refresh, the first consent prompt, and SDK start with
 * optional interstitial preload.
 */
@Composable
internal fun rememberAndroidAdvertising(
    eligible: Boolean,
    preload: Boolean,
    requestInitialConsent: Boolean,
): AndroidAdvertising? {
    val activity = LocalActivity.current ?: return null
    val session = remember(activity) { GoogleAdvertisingSession(activity) }
    // Saveable, so a prompt that was already shown is not repeated after recreation; it is set
    // only when showInitialConsent reports success.
    var initialConsentRequested by rememberSaveable { mutableStateOf(false) }
    // Toggling eligible reruns this effect, refreshing consent when it turns true and suspending
    // ads when it turns false.
    LaunchedEffect(session, eligible) {
        if (eligible) {
            session.refreshConsent()
        } else {
            session.suspendAds()
        }
    }
    val showInitialConsent = requestInitialConsent && !initialConsentRequested && session.canCheckInitialConsent
    // If showInitialConsent returns false the flag stays unset; the effect runs again only when
    // the session or showInitialConsent changes.
    LaunchedEffect(session, showInitialConsent) {
        if (showInitialConsent && session.showInitialConsent()) {
            initialConsentRequested = true
        }
    }
    val canRequestAds = eligible && session.canRequestAds
    // AdsInitializer.ready is a key so this reruns once initialization finishes, letting the
    // preload happen on that second pass.
    LaunchedEffect(session, canRequestAds, preload, AdsInitializer.ready) {
        if (canRequestAds) {
            AdsInitializer.start(activity.applicationContext)
            if (preload && AdsInitializer.ready) session.preloadInterstitial()
        }
    }
    return session
}

@Composable
internal fun AdaptiveBanner() {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val context = LocalContext.current
        // The adaptive banner size API expects the width in dp.
        val width = maxWidth.value.toInt()
        // The banner size is recomputed whenever the available width changes; the view is then
        // made again with that size, and its height follows it.
        val adaptiveBanner = remember(width) {
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width)
        }
        // Keying on the size discards the old AdView so the factory builds one with the new size,
        // since a view's size is set only at creation.
        key(adaptiveBanner) {
            AndroidView(
                factory = { ctx ->
                    AdView(ctx).apply {
                        setAdSize(adaptiveBanner)
                        adUnitId = "ca-app-pub-0000000000000000/1111111111"
                        loadAd(nonPersonalizedAdRequest())
                    }
                },
                modifier = Modifier.fillMaxWidth().height(adaptiveBanner.height.dp),
            )
        }
    }
}

/**
 * Returns null without an Activity or when the rewarded unit id is blank, so callers can hide the
 * reward option.
 */
@Composable
internal fun rememberTransferRewardAd(): TransferRewardAd? {
    val activity = LocalActivity.current ?: return null
    val unit = BuildConfig.ADMOB_REWARDED_ID.takeIf { it.isNotBlank() } ?: return null
    return remember(activity, unit) {
        object : TransferRewardAd {
            override suspend fun show(loadServerToken: suspend () -> String?): Boolean {
                val consent = UserMessagingPlatform.getConsentInformation(activity)
                // The update result is ignored; on failure or after 20 seconds the cached consent
                // state below is used instead.
                withTimeoutOrNull(20_000L) { update(consent, activity) }
                // consentRequired is true only while ads still cannot be requested, so the form is
                // skipped once consent already allows ads.
                if (consent.snapshot().consentRequired) presentAdvertisingChoices(activity, privacyOptions = false)
                // Checked again after the form, because the user may have declined.
                if (!consent.canRequestAds()) throw IOException("Advertising consent unavailable")
                AdsInitializer.start(activity.applicationContext)
                // One 20-second limit covers both waiting for readiness and loading; a timeout
                // yields null and becomes the IOException below, while a load failure throws its
                // own IOException out of this block.
                val ad = withTimeoutOrNull(20_000L) {
                    // Wait until the ads SDK has finished initializing before loading.
                    snapshotFlow { AdsInitializer.ready }.first { it }
                    loadRewardedAd(activity, unit)
                } ?: throw IOException("Rewarded ad unavailable")
                // The token is fetched only after an ad has loaded, so no token is requested when
                // no ad is available.
                val userId = loadServerToken()
                ad.setServerSideVerificationOptions(
                    ServerSideVerificationOptions.Builder().setCustomData(userId).build(),
                )
                // Returns true only if the reward callback fired before the ad was dismissed.
                return showForVerification(ad, activity)
            }
        }
    }
}

// Requests non-personalized ads through the AdMob "npa" extra.
internal fun nonPersonalizedAdRequest(): AdRequest =
    AdRequest.Builder()
        .addNetworkExtrasBundle(
            AdMobAdapter::class.java,
            Bundle().apply { putString("npa", "1") },
        )
        .build()

/**
 * Completes with the loaded ad or throws IOException; the isActive checks stop a callback that
 * arrives after cancellation, such as the caller's timeout, from resuming the continuation.
 */
private suspend fun loadRewardedAd(activity: Activity, unit: String): RewardedAd =
    suspendCancellableCoroutine { continuation ->
        RewardedAd.load(activity, unit, nonPersonalizedAdRequest(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                if (continuation.isActive) continuation.resume(ad)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                if (continuation.isActive) continuation.resumeWithException(IOException("Rewarded ad unavailable"))
            }
        })
    }

/**
 * earned is flipped by the reward callback, but the result is delivered only on dismissal, so
 * closing the ad before the reward gives false; a failure to show throws IOException.
 */
private suspend fun showForVerification(ad: RewardedAd, activity: Activity): Boolean =
    suspendCancellableCoroutine { continuation ->
        var earned = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                if (continuation.isActive) continuation.resume(earned)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                if (continuation.isActive) continuation.resumeWithException(IOException("Rewarded ad unavailable"))
            }
        }
        ad.show(activity) { earned = true }
    }

/**
 * Maps SDK state to AdvertisingConsent; for example status REQUIRED while canRequestAds is true
 * gives consentRequired false, because ads are already allowed.
 */
internal fun ConsentInformation.snapshot(
    updateSucceeded: Boolean = false,
): AdvertisingConsent {
    val allowed = canRequestAds()
    return AdvertisingConsent(
        canRequestAds = allowed,
        consentRequired = consentStatus == ConsentInformation.ConsentStatus.REQUIRED && !allowed,
        privacyOptionsRequired = privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED,
        updated = updateSucceeded,
    )
}

/**
 * Returns true when the consent info update succeeds and false when it fails; it never throws from
 * the SDK callbacks.
 */
internal suspend fun update(consent: ConsentInformation, activity: Activity): Boolean =
    suspendCancellableCoroutine { continuation ->
        consent.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            { if (continuation.isActive) continuation.resume(true) },
            { if (continuation.isActive) continuation.resume(false) },
        )
    }

/**
 * Suspends until the listener fires. With privacyOptions true it shows the privacy options form;
 * otherwise the consent form is shown only if the SDK requires one. Any error passed to the
 * listener is ignored.
 */
internal suspend fun presentAdvertisingChoices(activity: Activity, privacyOptions: Boolean) {
    suspendCancellableCoroutine { continuation ->
        val listener = ConsentForm.OnConsentFormDismissedListener {
            if (continuation.isActive) continuation.resume(Unit)
        }
        if (privacyOptions) {
            UserMessagingPlatform.showPrivacyOptionsForm(activity, listener)
        } else {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener)
        }
    }
}

/**
 * Fixed title text for a row in the ads privacy settings.
 */
private val AdPrivacyRowTitle: @Composable RowScope.() -> Unit = {
  Text(
    text = "Advertising privacy choices",
  )
}

/**
 * Unlike AdaptiveBanner, this uses the large anchored adaptive size and keeps the slot at zero
 * height until an ad loads.
 */
private val AdBannerSlot: @Composable BoxWithConstraintsScope.() -> Unit = {
  // Size the ad to this slot's width, and the slot to the ad's actual height.
  val widthDp = maxWidth.value.toInt()
  if (widthDp > 0) {
    // A new width creates a new ad view sized for it.
    key(widthDp) {
      // Starts at 0.dp, so the slot takes no space before a creative arrives; it is reset to 0.dp
      // on a load failure.
      var bannerHeight by remember { mutableStateOf(0.dp) }
      AndroidView(
        factory = { context ->
          val adSize = AdSize.getLargeAnchoredAdaptiveBannerAdSize(context, widthDp)
          AdView(context).apply {
            setAdSize(adSize)
            adUnitId = "ca-app-pub-0000000000000000/0000000000"
            // Hidden until the creative loads.
            visibility = View.INVISIBLE
            adListener =
              object : AdListener() {
                override fun onAdLoaded() {
                  visibility = View.VISIBLE
                  // Setting this state resizes the slot to the ad's computed height, for example
                  // 90.dp when the ad size height is 90.
                  bannerHeight = adSize.height.dp
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                  visibility = View.INVISIBLE
                  bannerHeight = 0.dp
                }
              }
            // Serve only non-personalized ads.
            loadAd(nonPersonalizedAdRequest())
          }
        },
        // Destroy the View on release to free its resources.
        onRelease = AdView::destroy,
        modifier = Modifier.fillMaxWidth().height(bannerHeight),
      )
    }
  }
}

