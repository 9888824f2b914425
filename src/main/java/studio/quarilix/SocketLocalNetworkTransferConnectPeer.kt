package studio.quarilix

import studio.quarilix.SocketLocalNetworkTransfer.Companion.authenticate
import studio.quarilix.SocketLocalNetworkTransfer.Companion.parsed
import studio.quarilix.SocketLocalNetworkTransfer.Companion.requireWire
import studio.quarilix.SocketLocalNetworkTransfer.Companion.sealPairEnvelope
import studio.quarilix.SocketLocalNetworkTransfer.Companion.serviceSessionId

internal suspend fun SocketLocalNetworkTransfer.connectPeer(code: String, returnCode: String) {
    val pairing = parsed(code)
    val returnPairing = parsed(returnCode)
    val completedCode = pairing.toString()
    // A return code from the same session as this code is this device's own code, so pairing with
    // it is refused.
    if (serviceSessionId(pairing.token) == serviceSessionId(returnPairing.token)) {
        throw IllegalArgumentException("Use the pairing code from the other device.")
    }
    // The local receiver must still be advertising the return code.
    val reachable = synchronized(this) {
        val current = receiver
        if (current != null && current.pair == returnPairing) {
            // A code pairing may not start while a PIN attempt is in progress.
            requireWire(pinAttempt == null)
            clearPinPairing(PinPairingState.Idle)
            current.beginPair(completedCode)
            current
        } else {
            throw IllegalStateException("Open pairing on this device first.")
        }
    }
    try {
        // Exchange the pairing proof before recording the code.
        exchangePairingProof(pairing) { proofCode, key ->
            val physicalPair = sealPairEnvelope(returnCode, proofCode, key)
            "PAIR $physicalPair" to "PAIRED ${authenticate(key, "PAIRED $proofCode $physicalPair")}"
        }
        synchronized(this) {
            reachable.recordPair(completedCode)
        }
    } catch (caught: Throwable) {
        // On any failure, including cancellation, pairing mode is ended and the error rethrown, so
        // the code is never recorded.
        synchronized(this) {
            reachable.finishPair()
        }
        throw caught
    }
    synchronized(this) {
        reachable.finishPair()
    }
}
