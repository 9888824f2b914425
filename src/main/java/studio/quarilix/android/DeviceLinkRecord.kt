/*
 * Serializable device link data; only the secret is required.
 */
package studio.quarilix.android

import kotlinx.serialization.Serializable

@Serializable
data class DeviceLinkRecord(
    val deviceSecret: String,
    val userCode: String? = null,
    val expiresAtMs: Long? = null,
)
