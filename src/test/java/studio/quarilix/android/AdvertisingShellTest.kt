/*
 * Tests how AndroidAccountShell's ad gating behaves once its slots are joined with app content:
 * the banner, the reward video, and the interstitial after sends. show puts only the allowance and
 * passiveFooter slots on screen. transferActive is Compose state passed to the shell, so changing
 * it recomposes the shell. The reward tests watch RewardedAd.earnedCustomData, a list shared by
 * the whole class, and verify the token through the service's reward hook. The last test wraps
 * QuarilixApp in the shell with a RecordingPlatform and drives three sends.
 */
package studio.quarilix.android

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.ads.rewarded.RewardedAd
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import studio.quarilix.QuarilixApp
import studio.quarilix.RecordingPlatform
import studio.quarilix.lanCode
import studio.quarilix.sourceFile

// Banners and the reward video as the account shell joins them, against the account stand-ins.
@RunWith(RobolectricTestRunner::class)
class AdvertisingShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Compose state, so the shell is recomposed whenever a test or QuarilixApp changes it.
     */
    private var transferActive by mutableStateOf(false)
    private lateinit var scenario: ActivityScenario<ComponentActivity>

    private fun show(account: DeviceAccount) {
        scenario = launchContent {
            AndroidAccountShell(account, true, false, false, transferActive) { _, allowance, passiveFooter, _, _, _ ->
                Column { allowance(); passiveFooter() }
            }
        }
    }

    @Test
    fun bannerFollowsTheShellsGating() {
        show(DeviceAccount(app, DeviceLinkEnvironment.Production))
        compose.waitUntil(10_000) { scenario.banners() == 1 }
        transferActive = true
        compose.waitForIdle()
        // While a transfer is active, the shell takes the banner away.
        assertEquals(0, scenario.banners())
    }

    private fun watchVideo(): DeviceAccount {
        // The list belongs to the class, not to one instance, so it is cleared first. Otherwise
        // entries from earlier tests would stay and break single() below.
        RewardedAd.earnedCustomData.clear()
        val account = linkedAccount(UUID.randomUUID().toString())
        show(account)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Watch video").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Watch video").performClick()
        // Once the video has earned, the custom data holds the token the shell gave the ad.
        compose.waitUntil(10_000) { RewardedAd.earnedCustomData.isNotEmpty() }
        return account
    }

    /**
     * Same polling as the shared waitForText, with its own 30,000 ms limit.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun rewardVideoIsVerified() {
        watchVideo()
        // What the ad network's server-side verification reports for the watched video.
        standIn("/test/reward", """{"rewardToken":"${RewardedAd.earnedCustomData.single()}"}""")
        // This message appears once the service has confirmed the token from the watched video.
        waitForText("Reward verified. Your allowance has been updated.")
    }

    @Test
    fun unverifiedRewardSaysItIsPending() {
        watchVideo()
        // The service is never told about the token, so the shell reports the reward as pending.
        waitForText("Reward verification is pending. Check your allowance again shortly.")
    }

    @Test
    fun thirdCompletedWifiSendShowsTheInterstitial() {
        val counts = app.getSharedPreferences("quarilix.interstitial", Context.MODE_PRIVATE)
        val account = DeviceAccount(app, DeviceLinkEnvironment.Production)
        // Presets the recording platform's paired code, which the Resume connection click below
        // relies on.
        val platform = RecordingPlatform().apply { network.pairedCode.value = lanCode() }
        // QuarilixApp inside the shell, joined as MainActivity joins them.
        scenario = launchContent {
            // QuarilixApp reports transfer activity back through transferActive, which feeds the
            // shell's banner gating. onSendExit passes successful sends to the shell's
            // interstitial counter.
            AndroidAccountShell(account, true, false, false, transferActive) { _, allowance, passiveFooter, _, _, onSendExit ->
                QuarilixApp(platform, homeAllowance = allowance, homeFooter = passiveFooter, onTransferActivityChanged = { transferActive = it }, onSuccessfulSendExit = onSendExit)
            }
        }
        compose.waitUntil(10_000) { scenario.banners() == 1 }
        compose.click("Resume connection")
        // Each pass completes one send. The stored count reads 1, then 2, then 3 % 3 = 0 because
        // the third exit presents and resets it.
        for (send in 1..3) {
            platform.picked = listOf(sourceFile("a.txt"))
            compose.click("Add files")
            compose.click("Send files")
            compose.click("Done")
            compose.waitForIdle()
            assertEquals(send % 3, counts.getInt("completed", -1))
        }
        // A lastShownAt above 0 shows the interstitial was presented.
        assertTrue(counts.getLong("lastShownAt", 0) > 0)
    }
}
