/*
 * Allowance tiers decoded from the service's lowercase names, each with a display title.
 */
package studio.quarilix.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AllowancePlan(val title: String) {
    @SerialName("free") Free("Free"),
    @SerialName("5gb") FiveGB("5 GB per day"),
    @SerialName("unlimited") Unlimited("Unlimited"),
}
