package studio.quarilix.android

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/**
 * Sleeps until the entitlement's expiry instant, then updates [now] so the UI re-renders.
 * No entitlement → no-op.
 */
private suspend fun awaitEntitlementExpiry(
    panel: DevicePanel,
    now: MutableLongState,
) {
    // Precondition: panel must be Linked, or the cast throws.
    val entitlement = (panel as DevicePanel.Linked).status.entitlement ?: return
    // An expiry already past clamps to 0, so delay returns immediately.
    val delayMs = (entitlement.expiresAtMs - System.currentTimeMillis()).coerceAtLeast(0L)
    delay(delayMs)
    now.longValue = System.currentTimeMillis()
}
