/*
 * Link states, serialized as lowercase "pending" and "linked".
 */
package studio.quarilix.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class DeviceLinkState {
    @SerialName("pending") Pending,
    @SerialName("linked") Linked,
}
