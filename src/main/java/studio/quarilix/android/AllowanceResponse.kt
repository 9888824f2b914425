/*
 * Serializable response pairing an allowance snapshot with optional environment and reward token.
 */
package studio.quarilix.android

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when environment or rewardToken is absent.
 */
@Serializable
data class AllowanceResponse(
    val allowance: AllowanceSnapshot,
    val environment: DeviceLinkEnvironment? = null,
    val rewardToken: String? = null,
)
