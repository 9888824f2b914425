/*
 * Carries one serializable allowance reading: its plan, remaining counts, reset time and reward
 * status.
 */
package studio.quarilix.android

import kotlinx.serialization.Serializable

@Serializable
data class AllowanceSnapshot(
    val plan: AllowancePlan,
    val remainingBytes: Long? = null,
    val limitBytes: Long? = null,
    val remainingTransfers: Int? = null,
    val resetsAt: String? = null,
    val starterAvailable: Boolean = false,
    val rewardCredits: Int = 0,
    val rewardAvailable: Boolean = false,
)
