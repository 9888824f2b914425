package studio.quarilix

/** Byte progress of an incoming transfer on the wire. */
data class IncomingWireProgress(
    val receivedBytes: Long,
    val totalBytes: Long,
    /** Estimated seconds remaining, or null when unknown. */
    val etaSeconds: Long? = null,
)
