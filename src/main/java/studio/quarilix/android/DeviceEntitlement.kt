package studio.quarilix.android

import kotlinx.serialization.Serializable

/** A device entitlement: plan, product id and expiry time in milliseconds. */
@Serializable
data class DeviceEntitlement(val plan: DevicePlan, val productId: String, val expiresAtMs: Long)
