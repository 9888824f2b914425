package studio.quarilix

import studio.quarilix.SocketLocalNetworkTransfer.Companion.authenticate
import studio.quarilix.SocketLocalNetworkTransfer.Companion.parsed

internal suspend fun SocketLocalNetworkTransfer.disconnectPeer(code: String) {
    val pairing = parsed(code)
    // Only a receiver whose confirmed pairing matches this code is forgotten.
    val activeReceiver = synchronized(this) {
        // The confirmed pairing is stored in the canonical string form of the parsed code.
        receiver.takeIf { it != null && paired.value == pairing.toString() }
    } ?: return
    try {
        exchangePairingProof(pairing) { proofCode, key ->
            "UNPAIR ${authenticate(key, "UNPAIR $proofCode")}" to
                "UNPAIRED ${authenticate(key, "UNPAIRED $proofCode")}"
        }
    } catch (caught: Throwable) {
        // If the unpair exchange fails, the local receiver is still stopped before the error is
        // rethrown.
        synchronized(this) {
            if (receiver === activeReceiver) {
                stop()
            }
        }
        throw caught
    }

    // Stop only the receiver captured above, in case it was replaced meanwhile.
    synchronized(this) {
        if (receiver === activeReceiver) {
            stop()
        }
    }
}
