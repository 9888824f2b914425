/*
 * Runs one activity's ad session: it keeps the User Messaging Platform consent state, draws a
 * privacy-choices button and banner in Compose, and preloads and shows interstitials after a
 * successful send. Consent starts null, so no ads are requested until refreshConsent, the initial
 * form or the privacy button stores a snapshot. Every privacy flow and suspendAds call
 * invalidateInterstitial, which bumps a generation counter so that late load callbacks are
 * dropped. Interstitial pacing comes from TransferInterstitialFrequency, and its counters are kept
 * in shared preferences.
 */
package studio.quarilix.android

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.launch

/**
 * A blank id turns interstitials off, because preloadInterstitial and onSuccessfulSendExit both
 * return early on it.
 */
private const val INTERSTITIAL_UNIT_ID = BuildConfig.ADMOB_INTERSTITIAL_ID

internal class GoogleAdvertisingSession(private val activity: Activity) : AndroidAdvertising {
    /**
     * The load time comes from elapsedRealtime, which does not jump when the wall clock changes,
     * so readyInterstitial can expire the ad reliably.
     */
    private data class LoadedInterstitial(
        val ad: InterstitialAd,
        val loadedAt: Long,
    )

    private val consentInfo = UserMessagingPlatform.getConsentInformation(activity)
    /**
     * Holds the "completed" count and the wall-clock "lastShownAt" millis; 0 means never shown.
     */
    private val frequency = activity.getSharedPreferences("quarilix.interstitial", Context.MODE_PRIVATE)
    /**
     * This is Compose state, so Banner recomposes when consent or the privacy flow changes.
     */
    private var consent: AdvertisingConsent? by mutableStateOf(null)
    private var choosingPrivacy by mutableStateOf(false)
    private var upcoming: LoadedInterstitial? = null
    private var loading = false
    private var showing = false

    // Bumped on invalidation so that callbacks of older loads are ignored.
    private var requestGeneration = 0

    val canRequestAds: Boolean
        get() = !choosingPrivacy && consent?.canRequestAds == true

    val canCheckInitialConsent: Boolean
        get() = !choosingPrivacy && consent?.updated == true

    suspend fun refreshConsent() {
        val updateSucceeded = update(consentInfo, activity)
        // While a privacy flow is open, the result is not stored, because that flow writes its own
        // snapshot when it ends.
        if (!choosingPrivacy) consent = consentInfo.snapshot(updateSucceeded)
    }

    fun suspendAds() {
        consent = null
        invalidateInterstitial()
    }

    /**
     * Returns false with no side effects unless consent has been updated, no privacy flow is open
     * and the activity is resumed; after true, ads stay off until the form callback clears
     * choosingPrivacy.
     */
    fun showInitialConsent(): Boolean {
        if (!canCheckInitialConsent || activity.isFinishing || activity.isDestroyed ||
            (activity as? LifecycleOwner)?.lifecycle?.currentState != Lifecycle.State.RESUMED
        ) {
            return false
        }
        choosingPrivacy = true
        // Drops any pending or loaded interstitial so that nothing requested under the old consent
        // is shown.
        invalidateInterstitial()
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { _ ->
            consent = consentInfo.snapshot()
            choosingPrivacy = false
        }
        return true
    }

    @Composable
    override fun Banner(
        visible: Boolean,
        showPrivacyChoices: Boolean,
    ) {
        // Before the first refresh, a fresh snapshot lets the button appear anyway.
        val consent = consent ?: consentInfo.snapshot()
        val scope = rememberCoroutineScope()
        if (
            showPrivacyChoices &&
            (consent.privacyOptionsRequired || (visible && consent.consentRequired))
        ) {
            TextButton(
                enabled = !choosingPrivacy,
                onClick = {
                    scope.launch {
                        choosingPrivacy = true
                        invalidateInterstitial()
                        // The finally block restores consent and choosingPrivacy even if the flow
                        // throws or the coroutine is cancelled.
                        try {
                            presentAdvertisingChoices(
                                activity,
                                consent.privacyOptionsRequired && !consent.consentRequired,
                            )
                        } finally {
                            // The qualifier is needed to write the field, because the local
                            // consent shadows it.
                            this@GoogleAdvertisingSession.consent = consentInfo.snapshot()
                            choosingPrivacy = false
                        }
                    }
                },
            ) { Text(stringResource(R.string.advertising_privacy_choices)) }
        }
        if (visible && canRequestAds && AdsInitializer.ready) {
            // The banner body: collapsed until an ad loads, destroyed on release.
            BoxWithConstraints(Modifier.fillMaxWidth(), content = bannerSlotContent)
        }
    }

    fun preloadInterstitial() {
        val unit = INTERSTITIAL_UNIT_ID.takeIf(String::isNotBlank) ?: return
        // Keeps at most one load in flight and at most one unexpired ad held, and never loads
        // while an ad is on screen.
        if (!canRequestAds || loading || showing || readyInterstitial() != null) {
            return
        }
        loading = true
        val generation = requestGeneration
        InterstitialAd.load(
            activity,
            unit,
            nonPersonalizedAdRequest(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // A stale load leaves loading untouched, because invalidateInterstitial has
                    // already reset it.
                    if (generation != requestGeneration) return
                    loading = false
                    // refreshConsent can withdraw consent during a load without bumping the
                    // generation, so the ad is discarded then.
                    if (!canRequestAds) return
                    upcoming = LoadedInterstitial(ad, SystemClock.elapsedRealtime())
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (generation == requestGeneration) loading = false
                }
            },
        )
    }

    override fun onSuccessfulSendExit(eligible: Boolean) {
        if (!INTERSTITIAL_UNIT_ID.isNotBlank() || !eligible || !canRequestAds || showing ||
            (activity as? LifecycleOwner)?.lifecycle?.currentState != Lifecycle.State.RESUMED ||
            !activity.hasWindowFocus()
        ) {
            return
        }
        val ad = readyInterstitial()
        // The new frequency is saved even when no ad is ready or the decision says not to present,
        // so every eligible send is counted.
        val decision = TransferInterstitialFrequency(
            completed = frequency.getInt("completed", 0),
            lastShownAt = frequency.getLong("lastShownAt", 0).takeIf { it > 0 },
        ).complete(System.currentTimeMillis(), eligible = true, ready = ad != null)
        saveFrequency(decision.frequency)
        if (!decision.present || ad == null) return
        // Clearing upcoming first means the ad is shown only once.
        upcoming = null
        showing = true
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // lastShownAt is written only when the ad actually appears.
                saveFrequency(decision.frequency.shown(System.currentTimeMillis()))
            }

            override fun onAdDismissedFullScreenContent() {
                showing = false
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                showing = false
            }
        }
        try {
            ad.show(activity)
        } catch (_: RuntimeException) {
            // A failed show resets showing so that later sends can try again.
            showing = false
        }
    }

    // A loaded interstitial is used for at most one hour.
    private fun readyInterstitial(): InterstitialAd? {
        val current = upcoming ?: return null
        // Example: an ad loaded at 1,000 ms and checked at 3,601,000 ms is 3,600,000 ms old, so it
        // is dropped and null is returned.
        if (SystemClock.elapsedRealtime() - current.loadedAt >= 3_600_000L) {
            upcoming = null
            return null
        }
        return current.ad
    }

    private fun invalidateInterstitial() {
        // The new generation turns the callbacks of in-flight loads into no-ops, and resetting
        // loading lets a fresh load start at once.
        requestGeneration++
        loading = false
        upcoming = null
    }

    private fun saveFrequency(value: TransferInterstitialFrequency) {
        // A null lastShownAt is stored as 0, which onSuccessfulSendExit reads back as null through
        // takeIf.
        frequency.edit()
            .putInt("completed", value.completed)
            .putLong("lastShownAt", value.lastShownAt ?: 0)
            .apply()
    }
}
