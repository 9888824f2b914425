/*
 * Serializable envelope that holds a list of linked devices under "devices".
 */
package studio.quarilix.android

import kotlinx.serialization.Serializable

@Serializable
internal data class LinkedDevicesResponse(
    val devices: List<LinkedDevice>,
)
