/*
 * Wraps the allowance service's status, reserve, settle and reward actions as suspend calls that
 * POST a JSON Request and decode an AllowanceResponse. Each public method fills only its own
 * fields. request() builds the URL from the environment, turns a non-2xx reply into an
 * AllowanceException via allowanceFailure, and rejects replies tagged for another environment. The
 * shared allowanceJson ignores unknown response keys.
 */
package studio.quarilix.android

import java.net.URI
import java.net.URL

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AllowanceApi(private val environment: DeviceLinkEnvironment) {
    suspend fun status(secret: String?): AllowanceResponse = request("status", Request(deviceSecret = secret))

    suspend fun reserve(secret: String, transferId: String, bytes: Long): AllowanceResponse =
        request("reserve", Request(deviceSecret = secret, transferId = transferId, bytes = bytes))

    suspend fun settle(secret: String, transferId: String, completed: Boolean): AllowanceResponse =
        request("settle", Request(deviceSecret = secret, transferId = transferId, completed = completed))

    suspend fun reward(secret: String): AllowanceResponse = request("reward", Request(deviceSecret = secret))

    private suspend fun request(action: String, body: Request): AllowanceResponse {
        val response = postQuarilixJson(environment.allowanceEndpoint(action), allowanceJson.encodeToString(body))
        if (response.status !in 200..299) throw AllowanceException(allowanceFailure(response.status, response.errorCode))
        val parsed = allowanceJson.decodeFromString<AllowanceResponse>(response.body)
        // A reply tagged for another environment is treated as an unexpected answer.
        if (parsed.environment != null && parsed.environment != environment) throw AllowanceException(AllowanceFailure.Unexpected)
        return parsed
    }

    /**
     * Fields left at their null default are not encoded, because allowanceJson keeps
     * encodeDefaults off. So status(null) posts an empty object.
     */
    @Serializable
    private data class Request(
        val deviceSecret: String? = null,
        val transferId: String? = null,
        val bytes: Long? = null,
        val completed: Boolean? = null,
    )
}

val allowanceJson = Json { ignoreUnknownKeys = true }

fun DeviceLinkEnvironment.allowanceEndpoint(action: String): URL {
    // The action becomes the last path segment and the receiver's name becomes the environment
    // query value. For example, reserve gives .../allowance/reserve?environment= followed by that
    // name.
    val raw = "https://allowance-service.example/api/quarilix/allowance/$action?environment=$name"
    return URI(raw).toURL()
}

/**
 * The first matching case wins. For example, 401 with allowance_exceeded gives LinkRequired, and
 * allowance_disabled gives Disabled at any status. A 404 without not_found falls through, ending
 * at Unexpected.
 */
fun allowanceFailure(status: Int, error: String?): AllowanceFailure = when {
    error == "allowance_disabled" -> AllowanceFailure.Disabled
    status == 404 && error == "not_found" -> AllowanceFailure.LegacyMissing
    status == 405 && error == "method_not_allowed" -> AllowanceFailure.LegacyMissing
    status == 401 || error == "device_link_unavailable" -> AllowanceFailure.LinkRequired
    error == "allowance_exceeded" -> AllowanceFailure.Limit
    error in setOf("reservation_not_found", "reservation_closed", "reservation_conflict") -> AllowanceFailure.ReservationUnavailable
    else -> AllowanceFailure.Unexpected
}
