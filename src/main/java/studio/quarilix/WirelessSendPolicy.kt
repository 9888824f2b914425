package studio.quarilix

import java.io.IOException

/** Applies the platform gate around delivery of a wireless send of the given size. */
interface WirelessSendPolicy {
    /**
     * Lets Java callers see IOException as a checked exception.
     */
    @Throws(IOException::class)
    suspend fun send(bytes: Long, deliver: suspend () -> Unit)
}
