/*
 * Serializable record of one linked device; isCurrent falls back to false when the field is
 * absent.
 */
package studio.quarilix.android

import kotlinx.serialization.Serializable

@Serializable
data class LinkedDevice(
    val id: String,
    val name: String,
    val platform: String,
    val linkedAtMs: Long,
    val isCurrent: Boolean = false,
)
