/*
 * Runs a device-linking protocol over HTTP. Each public call encodes a JSON body with protocolJson
 * and sends it through post to an endpoint that the environment builds from the action name, then
 * decodes the reply or ignores it. post turns every status outside 200..299 into a
 * DeviceLinkFailure. start checks the returned record before it hands it to the caller.
 */
package studio.quarilix.android

import kotlinx.serialization.Serializable

class DeviceLinkApi(private val environment: DeviceLinkEnvironment) {
    suspend fun start(name: String): DeviceLinkRecord = protocolJson.run {
        post("start", encodeToString(DeviceIdentity.serializer(), DeviceIdentity(name, "android")))
            .let { decodeFromString(DeviceLinkRecord.serializer(), it) }
            .also {
                // A null userCode becomes "" and a null expiry becomes 0, so a record missing
                // either one is rejected.
                if (!CODE.matches(it.userCode.orEmpty()) || it.deviceSecret.isBlank() || (it.expiresAtMs ?: 0L) <= 0L) {
                    throw DeviceLinkFailure.Unavailable
                }
            }
    }

    /**
     * The raw reply body goes to environment.readStatus, which does the parsing.
     */
    suspend fun status(secret: String): DeviceLinkStatus =
        environment.readStatus(post("status", encodeSecret(secret)))

    suspend fun unlink(secret: String) {
        post("unlink", encodeSecret(secret))
    }

    suspend fun linkedDevices(secret: String): List<LinkedDevice> = protocolJson.run {
        post("manage/list", encodeSecret(secret))
            .let { decodeFromString(LinkedDevicesResponse.serializer(), it) }
            .devices
    }

    suspend fun revokeDevice(secret: String, deviceId: String) {
        // If the reply says revoked=false, the || throw raises Unavailable, the same error as a
        // failed request.
        protocolJson.run {
            val body = encodeToString(DeviceRevokeRequest.serializer(), DeviceRevokeRequest(deviceId, secret))
            post("manage/revoke", body)
                .let { decodeFromString(DeviceRevokeResponse.serializer(), it) }
                .revoked
        } || throw DeviceLinkFailure.Unavailable
    }

    private fun encodeSecret(secret: String): String =
        protocolJson.encodeToString(DeviceSecret.serializer(), DeviceSecret(secret))

    private suspend fun post(action: String, body: String): String {
        val response = postQuarilixJson(environment.endpoint(action), body)
        if (response.status in 200..299) return response.body
        // Only a 404 whose errorCode is device_link_unavailable becomes Ended. A 404 with any
        // other code becomes Unavailable.
        throw if (response.status == 404 && response.errorCode == "device_link_unavailable") {
            DeviceLinkFailure.Ended
        } else {
            DeviceLinkFailure.Unavailable
        }
    }

    @Serializable
    private data class DeviceIdentity(
        val name: String,
        val platform: String,
    )

    @Serializable
    private data class DeviceSecret(val deviceSecret: String)

    @Serializable
    private data class DeviceRevokeRequest(
        val deviceId: String,
        val deviceSecret: String,
    )

    companion object {
        /**
         * The code must be two groups of four uppercase letters or digits joined by a hyphen, such
         * as "AB12-CD34". A lowercase code fails.
         */
        private val CODE = Regex("[A-Z0-9]{4}-[A-Z0-9]{4}")
    }
}
