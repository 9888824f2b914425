package studio.quarilix

import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import studio.quarilix.SocketLocalNetworkTransfer.Companion.host
import studio.quarilix.SocketLocalNetworkTransfer.Companion.privatePeerAddress
import studio.quarilix.SocketLocalNetworkTransfer.Companion.readChallenge
import studio.quarilix.SocketLocalNetworkTransfer.Companion.readLine
import studio.quarilix.SocketLocalNetworkTransfer.Companion.readPinField
import studio.quarilix.SocketLocalNetworkTransfer.Companion.requireWire
import studio.quarilix.SocketLocalNetworkTransfer.Companion.serviceSessionId
import studio.quarilix.SocketLocalNetworkTransfer.Companion.writeLine

internal suspend fun SocketLocalNetworkTransfer.connectPinPeer(peer: NearbyPinPeer, returnCode: String) {
    val address = privatePeerAddress(peer.address)
    // Only ports 1 to 65535 are valid TCP ports.
    require(peer.port in 1..<65_536) { "The nearby device could not be reached." }
    val network = activeNetwork()
    // The job is captured so that the watchdog, which runs outside the coroutine, can see that it
    // was cancelled.
    val operation = checkNotNull(currentCoroutineContext()[Job])
    network.sockets.createSocket().use { socket ->
        val attempt = synchronized(this) {
            val returnReceiver = pinListener(returnCode)
            requireWire(pinHost == null && pinAttempt == null)
            // Refuses to connect to this device's own return receiver, meaning the same host and
            // port.
            requireWire(!(host(returnReceiver.pair) == address && returnReceiver.pair.port == peer.port))
            returnReceiver.extendForPinPairing()
            SocketLocalNetworkTransfer.PinAttempt(
                socket = socket,
                deadline = System.nanoTime() + SocketLocalNetworkTransfer.pinTimeoutNanos,
            ).also {
                pinAttempt = it
                pinState.value = PinPairingState.Connecting
            }
        }
        // Abort the attempt once the job is cancelled or the PIN deadline passes.
        val watchdog = SocketLocalNetworkTransfer.scheduler.scheduleWithFixedDelay({
            if (!operation.isActive || System.nanoTime() >= attempt.deadline) {
                attempt.close()
            }
        }, 0, 200, TimeUnit.MILLISECONDS)
        try {
            try {
                // Each read blocks for at most 60 s. The overall limit is the PIN deadline, which
                // the watchdog enforces.
                socket.soTimeout = 60_000
                socket.connect(InetSocketAddress(address, peer.port), 4_000)
                val input = socket.getInputStream().buffered()
                val output = socket.getOutputStream()
                readChallenge(input)
                // Messages strictly alternate from PIN1 to PIN6. This side sends its offer before
                // its reveal.
                val pairing = LocalPinHandshake.create()
                writeLine(output, "PIN1 ${pairing.offer}")
                val peerOffer = LocalPinHandshake.readOffer(readLine(input, 225).split(' '), "PIN2")
                writeLine(output, "PIN3 ${pairing.reveal}")
                val key = pairing.derive(peerOffer, readPinField(input, "PIN4"), initiator = true)
                try {
                    synchronized(this) {
                        // The attempt may have been cleared or replaced while the key was being
                        // derived. Continue only if it is still current.
                        requireWire(pinAttempt === attempt)
                        attempt.expectedPin = LocalPinHandshake.pin(key)
                        pinState.value = PinPairingState.EnterPin(peer.name)
                    }
                    // The return code is sent only after this attempt is approved.
                    attempt.awaitApproval()
                    writeLine(output, "PIN5 ${LocalPinHandshake.seal(returnCode, key, initiator = true)}")
                    val returnPairing = LocalPinHandshake.open(readPinField(input, "PIN6"), key, initiator = false)
                    val parsedReturnPairing = LocalPairingCode.parse(returnPairing)
                    synchronized(this) {
                        // The deadline is checked again because approval and the PIN6 read may
                        // have run past it.
                        requireWire(pinAttempt === attempt && System.nanoTime() < attempt.deadline)
                        val receiver = pinListener(returnCode)
                        // The returned code must point at the host and port just connected to, and
                        // must belong to a session other than the local receiver's.
                        requireWire(
                            parsedReturnPairing != null &&
                                parsedReturnPairing.port == peer.port &&
                                host(parsedReturnPairing) == socket.inetAddress &&
                                serviceSessionId(parsedReturnPairing.token) != receiver.sessionId,
                        )
                        receiver.recordPair(returnPairing)
                        clearPinPairing(PinPairingState.Idle)
                    }
                } finally {
                    // The derived key is wiped on every path once it has been used.
                    key.fill(0)
                }
            } catch (caught: IOException) {
                // A cancelled job throws here, so cancellation is never reported as a pairing
                // failure.
                operation.ensureActive()
                synchronized(this) {
                    // Failure is reported only if this attempt still owns the state. A newer
                    // attempt is left untouched.
                    if (pinAttempt === attempt) {
                        val message =
                            if (System.nanoTime() >= attempt.deadline) {
                                "Pairing timed out. Start again to get a new PIN."
                            } else {
                                "Couldn’t pair. Keep Quarilix open on both devices and try again."
                            }
                        clearPinPairing(PinPairingState.Failed(message))
                    }
                }
            }
        } finally {
            // Passing false lets a watchdog run that is already in progress finish instead of
            // being interrupted.
            watchdog.cancel(false)
            synchronized(this) {
                // Any exit that left this attempt current, including exceptions other than
                // IOException, resets the state to Idle.
                if (pinAttempt === attempt) {
                    clearPinPairing(PinPairingState.Idle)
                }
            }
        }
    }
}
