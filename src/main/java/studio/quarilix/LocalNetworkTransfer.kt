package studio.quarilix

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Same-network transfer transport. Optional features default to
 * "unavailable" so platforms only implement what they support.
 */
interface LocalNetworkTransfer {
    /** Starts receiving and returns the pairing code to display. */
    suspend fun createCode(): String

    /** True while listening for [code]. */
    fun isListening(code: String): Boolean = false

    /** True if the receiver for [code] is verified; false by default. */
    suspend fun verifyReceiver(code: String): Boolean = false

    /** Sends [file] to the receiver for [code], reporting progress through [progress]. */
    suspend fun send(code: String, file: TransferFile, progress: (Long) -> Unit)

    /** Returns the files received for [code]. */
    suspend fun received(code: String): List<TransferFile>

    /** Cancels the incoming transfer; no-op by default. */
    fun cancelIncomingTransfer() {}

    /** Progress of the incoming transfer, or null when none. */
    val incomingWireProgress: Flow<IncomingWireProgress?>
        get() = flowOf(null)
    /**
     * Defaults emit one fixed value and complete, so collectors never see updates unless a
     * platform overrides them.
     */
    val senderVerified: Flow<Boolean>
        get() = flowOf(false)
    /**
     * By default no code is ever reported as paired.
     */
    val pairedCode: Flow<String?>
        get() = flowOf(null)
    /**
     * The default version stays 0L, so the inbox never appears to change.
     */
    val inboxVersion: Flow<Long>
        get() = flowOf(0L)

    /** Current LAN pairing state, [PinPairingState.Idle] by default. */
    val pinPairing: Flow<PinPairingState>
        get() = flowOf(PinPairingState.Idle)

    /** Begin hosting a LAN PIN session; throws if not supported on this platform. */
    fun hostPinPairing(returnCode: String) {
        // error() throws IllegalStateException, so callers on unsupported platforms must catch it
        // or avoid the call.
        error("PIN pairing is unavailable on this device.")
    }

    /** Cancel an active PIN session. */
    fun cancelPinPairing() {}

    /** Join a discovered PIN peer; throws if not supported on this platform. */
    suspend fun connectPinPeer(peer: NearbyPinPeer, returnCode: String) {
        // Throws IllegalStateException by default, like hostPinPairing.
        error("PIN pairing is unavailable on this device.")
    }

    /** Approves the pending PIN pairing. */
    fun approvePinPairing() {}

    /** Submits the PIN entered by the user; no-op by default. */
    fun submitPairingPin(pin: String) {}

    /** Connects to the peer for [code]; throws if not supported on this platform. */
    suspend fun connectPeer(code: String, returnCode: String) {
        // Throws IllegalStateException by default, while disconnectPeer stays a no-op.
        error("Reciprocal Wi-Fi pairing is unavailable on this device.")
    }

    /** Disconnects the peer for [code]; no-op by default. */
    suspend fun disconnectPeer(code: String) {}
}
