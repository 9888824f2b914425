/*
 * Closed set of panel states: initial, unlinked, pending with a code and expiry, or linked.
 */
package studio.quarilix.android

internal sealed interface DevicePanel {
    data object Initial : DevicePanel

    data object Unlinked : DevicePanel

    data class Pending(
        val userCode: String,
        val expiresAtMs: Long,
    ) : DevicePanel

    data class Linked(
        val status: DeviceLinkStatus,
    ) : DevicePanel
}
