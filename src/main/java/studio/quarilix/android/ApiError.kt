package studio.quarilix.android

import kotlinx.serialization.Serializable

/** Error body of the form `{"error":"<code>"}`. */
@Serializable
private data class ApiError(val error: String)
