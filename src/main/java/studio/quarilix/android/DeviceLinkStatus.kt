package studio.quarilix.android

import kotlinx.serialization.Serializable

/** The link state the device-link service reports, with the plan entitlement of a linked device. */
@Serializable
data class DeviceLinkStatus(
    val state: DeviceLinkState,
    val environment: DeviceLinkEnvironment,
    val entitlement: DeviceEntitlement? = null,
) {
    // An entitlement counts only until its expiry.
    fun activeEntitlement(now: Long): DeviceEntitlement? = entitlement?.takeIf { it.expiresAtMs > now }
}
