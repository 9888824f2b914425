/*
 * Runs the Compose advertising layer, rememberAndroidAdvertising and its Banner, in a bare
 * ComponentActivity. It checks the banners, the consent flow and the interstitial counter.
 * eligible is Compose state, so assigning it recomposes the content and rememberAndroidAdvertising
 * receives the new value. advertising keeps the object from the latest composition for calls made
 * inside onActivity. Banners are counted by walking the view tree, consent is read from
 * UserMessagingPlatform, and interstitial progress from the "quarilix.interstitial" shared
 * preferences.
 */
package studio.quarilix.android

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.ads.AdView
import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import studio.quarilix.freshUiDispatcher

@RunWith(RobolectricTestRunner::class)
class AdvertisingSessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Because this is mutableStateOf, assigning it from a test and then calling waitForIdle
     * recomposes the content with the new value.
     */
    private var eligible by mutableStateOf(true)
    /**
     * Set during composition. Read only after waitForIdle, inside onActivity.
     */
    private var advertising: AndroidAdvertising? = null
    private lateinit var scenario: ActivityScenario<ComponentActivity>

    private fun launch(preload: Boolean = false, requestInitialConsent: Boolean = false, bannerVisible: Boolean = true) {
        scenario = launchContent {
            advertising = rememberAndroidAdvertising(eligible, preload, requestInitialConsent)
            advertising?.Banner(bannerVisible, showPrivacyChoices = true)
        }
        // Lets the composition and any consent request settle before the test checks anything.
        compose.waitForIdle()
    }

    private fun banners() = scenario.banners()

    /**
     * Through canRequestAds, this reads whether consent has been obtained.
     */
    private val consentObtained get() = UserMessagingPlatform.getConsentInformation(app).canRequestAds()

    @Test
    fun bannerShowsOnlyWhileEligible() {
        launch(requestInitialConsent = true)
        assertEquals(1, banners())
        eligible = false
        compose.waitForIdle()
        // Losing eligibility removes the banner.
        assertEquals(0, banners())
    }

    @Test
    fun privacyChoicesOpensTheConsentForm() {
        launch()
        // Without requestInitialConsent nobody asks for consent, so no banner loads until the
        // privacy choices form has been used.
        assertEquals(0, banners())
        compose.onNodeWithText("Advertising privacy choices").performClick()
        compose.waitForIdle()
        assertTrue(consentObtained)
        assertEquals(1, banners())
    }

    @Test
    fun initialConsentIsRequestedOnce() {
        launch(requestInitialConsent = true, bannerVisible = false)
        assertTrue(consentObtained)
        // Consent is asked for again elsewhere; regaining eligibility must not prompt a second time.
        app.getSharedPreferences("ump-stand-in", Context.MODE_PRIVATE).edit().putString("status", "REQUIRED").commit()
        eligible = false
        compose.waitForIdle()
        eligible = true
        compose.waitForIdle()
        // Consent is still missing, which shows that becoming eligible again did not trigger a
        // second consent request.
        assertFalse(consentObtained)
    }

    @Test
    fun interstitialShowsOnTheThirdDoneAcrossLaunches() {
        val counts = app.getSharedPreferences("quarilix.interstitial", Context.MODE_PRIVATE)
        launch(preload = true, requestInitialConsent = true)
        // Two eligible send exits count toward the third, but neither one presents, so lastShownAt
        // stays 0.
        scenario.onActivity { repeat(2) { advertising!!.onSuccessfulSendExit(eligible = true) } }
        assertEquals(0L, counts.getLong("lastShownAt", 0))
        // After closing and relaunching, the count must come back from shared preferences for the
        // third exit to present.
        scenario.close()
        launch(preload = true)
        scenario.onActivity { advertising!!.onSuccessfulSendExit(eligible = true) }
        assertTrue(counts.getLong("lastShownAt", 0) > 0)
        // Presenting sets the completed count back to 0.
        assertEquals(0, counts.getInt("completed", -1))
    }
}

/**
 * Resets the UI dispatcher and registers ComponentActivity with the shadow package manager so
 * ActivityScenario can start it. It then sets the given content. Other tests in the package use
 * this too.
 */
internal fun launchContent(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    freshUiDispatcher()
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
}

// The banners on screen: stand-in AdViews that have loaded.
internal fun ActivityScenario<ComponentActivity>.banners(): Int {
    // A visible AdView counts as 1 and an invisible one as 0, and its children are not searched.
    // Any other ViewGroup adds up the counts of its children, and a plain view counts 0.
    fun View.count(): Int = if (this is AdView) (if (visibility == View.VISIBLE) 1 else 0)
    else (0 until ((this as? ViewGroup)?.childCount ?: 0)).sumOf { (this as ViewGroup).getChildAt(it).count() }
    var count = 0
    // onActivity runs on the main thread and blocks until it is done, so count is set before it is
    // returned.
    onActivity { count = it.window.decorView.count() }
    return count
}
