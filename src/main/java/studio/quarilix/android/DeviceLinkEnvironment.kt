/*
 * Builds device-link endpoint URLs per environment and rejects status responses whose environment
 * differs from the caller's.
 */
package studio.quarilix.android

import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import kotlinx.serialization.Serializable

@Serializable
public enum class DeviceLinkEnvironment {
    Production,
    Sandbox;

    @Throws(MalformedURLException::class)
    public fun endpoint(action: String): URL {
        // Only Sandbox adds a query; Production uses the bare action path.
        val environmentQuery = if (this == Sandbox) "?environment=Sandbox" else ""
        return URI("https://device-link.example/api/quarilix/device/$action$environmentQuery").toURL()
    }

    @Throws(DeviceLinkFailure.Unavailable::class)
    public fun readStatus(body: String): DeviceLinkStatus {
        val status = protocolJson.decodeFromString<DeviceLinkStatus>(body)
        // A status decoded for the other environment counts as Unavailable.
        if (status.environment != this) throw DeviceLinkFailure.Unavailable
        return status
    }
}
