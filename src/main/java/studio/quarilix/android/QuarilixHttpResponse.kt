/*
 * Holds an HTTP status and raw body. errorCode reads ApiError's error field, or null if the body
 * does not decode.
 */
package studio.quarilix.android

import kotlinx.serialization.decodeFromString

data class QuarilixHttpResponse(val status: Int, val body: String) {
    val errorCode: String?
        get() = runCatching { protocolJson.decodeFromString<ApiError>(body).error }.getOrNull()
}
