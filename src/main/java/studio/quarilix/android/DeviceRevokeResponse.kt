/*
 * Serializable revoke response whose single flag reports whether the device was revoked.
 */
package studio.quarilix.android

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceRevokeResponse(
    val revoked: Boolean,
)
