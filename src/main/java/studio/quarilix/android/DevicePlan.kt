/*
 * Plan options serialize as their SerialName strings, not constant names; title holds display
 * text.
 */
package studio.quarilix.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DevicePlan(val title: String) {
    @SerialName("5gb")
    FiveGB("5 GB per day"),

    @SerialName("unlimited")
    Unlimited("Unlimited"),
}
