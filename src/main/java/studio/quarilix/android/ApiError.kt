package studio.quarilix.android

import kotlinx.serialization.Serializable

/** Error body of the form `{"error":"<code>"}`. */
@Serializable
internal data class ApiError(val error: String)
