/*
 * Unit tests of the pure ad rules: TransferInterstitialFrequency and DevicePanel.permitsAds.
 * TransferInterstitialFrequency is an immutable value, and its complete call returns a decision
 * with a present flag plus the next frequency. The caller must carry that next frequency forward,
 * as these tests do by reassigning it. Times are plain millisecond values passed in as now.
 */
package studio.quarilix.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdvertisingRulesTest {
    /**
     * Shorthand for complete that treats eligible and ready as true unless a test says otherwise.
     */
    private fun TransferInterstitialFrequency.done(now: Long, eligible: Boolean = true, ready: Boolean = true) =
        complete(now, eligible, ready)

    @Test
    fun everyThirdEligibleDonePresents() {
        var frequency = TransferInterstitialFrequency()
        // Completions arrive at 1,000, 2,000 and 3,000 ms, and only the third one presents.
        val presented = (1..3).map { done ->
            frequency.done(done * 1000L).also { frequency = it.frequency }.present
        }
        assertEquals(listOf(false, false, true), presented)
        // Ineligible completions neither count nor present.
        assertEquals(TransferInterstitialFrequency(1), TransferInterstitialFrequency(1).done(0, eligible = false).frequency)
    }

    @Test
    fun cooldownOfFiveMinutesHoldsTheThirdDone() {
        // shown(now = 0) records a presentation at time 0, which starts the cooldown.
        val shown = TransferInterstitialFrequency().shown(now = 0)
        var frequency = shown
        repeat(2) { frequency = frequency.done(60_000).frequency }
        // At 120,000 ms, less than 5 × 60,000 = 300,000 ms has passed since the showing at 0, so
        // the third Done is held back.
        val third = frequency.done(120_000)
        assertFalse(third.present)
        // The count stays at three, so the first Done after the cooldown presents.
        assertTrue(third.frequency.done(5 * 60_000L).present)
    }

    @Test
    fun noReadyAdStillCountsTheDone() {
        // Starting from a count of 2, this third Done has no ready ad. It is counted but not
        // presented, so the very next Done presents.
        val decision = TransferInterstitialFrequency(2).done(0, ready = false)
        assertFalse(decision.present)
        assertTrue(decision.frequency.done(1).present)
    }

    // The shell's device rule for ads: a verified device that is unlinked, or linked with no active entitlement.
    @Test
    fun adsNeedAVerifiedDeviceWithoutActiveEntitlement() {
        val linked = DeviceLinkStatus(DeviceLinkState.Linked, DeviceLinkEnvironment.Production)
        // This entitlement, built with 2_000, blocks ads at time 1,000 but not at 2,000, as the
        // checks below show.
        val paid = DevicePanel.Linked(linked.copy(entitlement = DeviceEntitlement(DevicePlan.Unlimited, "unlimited", 2_000)))
        assertTrue(DevicePanel.Unlinked.permitsAds(1_000, verified = true))
        assertFalse(DevicePanel.Unlinked.permitsAds(1_000, verified = false))
        assertTrue(DevicePanel.Linked(linked).permitsAds(1_000, verified = true))
        assertFalse(paid.permitsAds(1_000, verified = true))
        assertTrue(paid.permitsAds(2_000, verified = true))
        // A pending link does not permit ads, even on a verified device.
        assertFalse(DevicePanel.Pending("ABCD", 5_000).permitsAds(1_000, verified = true))
    }
}
