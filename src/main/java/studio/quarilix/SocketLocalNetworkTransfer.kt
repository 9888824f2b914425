/*
 * Runs a one-command-per-connection TCP protocol between devices on one local network, acting both
 * as the listening receiver and as the client that calls another device's receiver. createCode
 * binds a server socket and starts a Receiver thread. That thread hands each accepted connection
 * to serve, which writes a fresh random nonce and dispatches on the first word: CHECK, SEND, PAIR,
 * UNPAIR or PIN1. The client methods connect, read that nonce, send a line tagged with HMAC or
 * sealed with AES-GCM under the pairing token, then check the tagged reply. The shared fields
 * receiver, pinAttempt, pinHost and incoming are guarded by synchronized(this) blocks, and bumping
 * inboxVersion tells observers that the advertisement or inbox may have changed.
 */
package studio.quarilix

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.SocketFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okio.ByteString.Companion.decodeBase64

/**
 * Same Wi-Fi transport: a TCP receiver on the local Wi-Fi address, announced by an OW2L code, and
 * the client commands that reach another device's receiver. One command per connection; the
 * receiver opens each connection with a fresh challenge nonce that every tag covers.
 */
internal class SocketLocalNetworkTransfer(
    private val receiveDir: File,
    private val foreground: () -> Boolean,
    private val activeNetwork: suspend () -> NetworkEndpoint,
) : LocalNetworkTransfer {
    /** The local Wi-Fi IPv4 address and the sockets bound to that network. */
    class NetworkEndpoint(val address: Inet4Address, val sockets: SocketFactory)

    /** What NSD announces while a receiver runs. */
    data class ReceiverAdvertisement(val sessionId: String, val port: Int, val pinAvailable: Boolean)

    /** A PIN pairing this device joined; approved once the user typed the host's PIN. */
    class PinAttempt(private val socket: Socket, val deadline: Long) {
        /**
         * Null until the PIN handshake has derived a key; submitPairingPin returns without using
         * up an attempt while it is null.
         */
        @Volatile
        var expectedPin: String? = null
        /**
         * Completed by approve when the typed PIN matches; close completes it exceptionally, so a
         * suspended awaitApproval throws IOException instead.
         */
        private val approval = CompletableDeferred<Unit>()

        fun approve() {
            approval.complete(Unit)
        }

        fun close() {
            // Closing the socket also unblocks any read in connectPinPeer, which then fails with
            // an IOException.
            runCatching { socket.close() }
            approval.completeExceptionally(IOException("The PIN pairing was closed."))
        }

        suspend fun awaitApproval() = approval.await()
    }

    /** PIN pairing hosted by this device for [returnCode]; one joiner at a time. */
    private class PinHost(val returnCode: String) {
        /**
         * Counted down by approvePinPairing; hostPin waits on it for up to pinTimeoutNanos before
         * sending PIN6.
         */
        val approved = CountDownLatch(1)
        /**
         * Set by hostPin for the first PIN1 connection; while it is non-null, later PIN1
         * connections are refused.
         */
        var socket: Socket? = null

        fun close() {
            runCatching { socket?.close() }
        }
    }

    /** The listening receiver for [pair]; it stops by itself once unused for [receiverLifetimeNanos]. */
    inner class Receiver(val pair: LocalPairingCode, private val server: ServerSocket) {
        /**
         * Derived from the pairing token; the same value names the inbox folder used by receive
         * and received.
         */
        val sessionId = serviceSessionId(pair.token)
        /**
         * Canonical code of an outgoing pair in progress; while it is set, accepts lets through
         * only a PAIR carrying that same code.
         */
        private var pendingPair: String? = null
        /**
         * Deadline in System.nanoTime units, moved only later by touch and extendForPinPairing and
         * checked by the accept loop on each one-second timeout.
         */
        private var expires = System.nanoTime() + receiverLifetimeNanos

        fun beginPair(code: String) {
            pendingPair = code
        }

        fun recordPair(code: String) {
            // Stores the canonical form, so codes that parse equal also compare equal later in
            // touchPair and disconnectPeer.
            paired.value = parsed(code).toString()
            touch()
        }

        fun finishPair() {
            pendingPair = null
        }

        fun touchPair(code: String) {
            // Only traffic to the currently paired peer keeps the receiver alive.
            if (paired.value == parsed(code).toString()) touch()
        }

        fun extendForPinPairing() {
            // maxOf keeps the later deadline, so a PIN pairing never shortens the receiver's life;
            // with 10 minutes left it stays 10, and with 1 minute left it becomes 2.
            expires = maxOf(expires, System.nanoTime() + pinTimeoutNanos)
        }

        fun touch() {
            expires = maxOf(expires, System.nanoTime() + receiverLifetimeNanos)
        }

        /**
         * With no pending pair, any code is accepted; during connectPeer, only the code being
         * paired is accepted.
         */
        fun accepts(code: String) = pendingPair == null || pendingPair == code

        val closed get() = server.isClosed

        fun close() = server.close()

        /**
         * Accept loop on a daemon thread; each accepted socket is served on its own daemon thread,
         * so a long transfer doesn't hold up further connections.
         */
        fun start() = thread(isDaemon = true, name = "quarilix-receiver") {
            // The one-second accept timeout lets the loop check expiry without a separate timer.
            server.soTimeout = 1_000
            while (!server.isClosed) {
                val socket = try {
                    server.accept()
                } catch (_: SocketTimeoutException) {
                    synchronized(this@SocketLocalNetworkTransfer) {
                        // The identity check makes sure only the receiver owning this loop is
                        // stopped, never a newer one, and a running incoming transfer keeps it
                        // alive past its deadline.
                        if (receiver === this && incoming == null && System.nanoTime() > expires) stop()
                    }
                    continue
                } catch (_: IOException) {
                    // Any other accept failure ends the loop, including the one stop causes by
                    // closing the server.
                    break
                }
                thread(isDaemon = true, name = "quarilix-connection") { serve(this, socket) }
            }
        }
    }

    /**
     * Current listening receiver, replaced by createCode and cleared by stop.
     */
    private var receiver: Receiver? = null
    /**
     * Outgoing PIN attempt started by connectPinPeer; connectPinPeer refuses to start while
     * pinHost is set, and hostPinPairing clears it before hosting.
     */
    private var pinAttempt: PinAttempt? = null
    private var pinHost: PinHost? = null
    /**
     * Socket of the transfer being received; receive refuses a second SEND while it is set, and
     * closing it aborts that transfer.
     */
    private var incoming: Socket? = null
    private val pinState = MutableStateFlow<PinPairingState>(PinPairingState.Idle)
    private val paired = MutableStateFlow<String?>(null)
    override val incomingWireProgress = MutableStateFlow<IncomingWireProgress?>(null)
    override val senderVerified = MutableStateFlow(false)
    override val pairedCode: StateFlow<String?> get() = paired
    override val inboxVersion = MutableStateFlow(0L)
    override val pinPairing: StateFlow<PinPairingState> get() = pinState

    val advertisement: ReceiverAdvertisement?
        get() = synchronized(this) {
            receiver?.let { ReceiverAdvertisement(it.sessionId, it.pair.port, pinHost != null) }
        }

    override suspend fun createCode(): String {
        val network = activeNetwork()
        // Port 0 lets the system pick a free port, and binding to the Wi-Fi address listens only
        // on that address.
        val server = ServerSocket(0, 50, network.address)
        val pair = LocalPairingCode(
            network.address.address.joinToString("") { "%02x".format(it.toInt() and 0xff) },
            server.localPort,
            CablePackage.createKey(),
            CablePackage.createKey(),
        )
        // Stopping first leaves at most one receiver and drops any old pairing, PIN state and
        // incoming transfer.
        synchronized(this) {
            stop()
            receiver = Receiver(pair, server).also { it.start() }
            inboxVersion.value++
        }
        return pair.toString()
    }

    override fun isListening(code: String): Boolean = synchronized(this) {
        // Compares parsed codes rather than strings; a closed server reports false.
        receiver?.let { it.pair == LocalPairingCode.parse(code) && !it.closed } == true
    }

    override suspend fun received(code: String): List<TransferFile> {
        // Looks in the folder named by the session id, where receive renames finished packages;
        // partial files end in .part, so the suffix filter skips them.
        val directory = File(receiveDir, serviceSessionId(parsed(code).token))
        // listFiles returns null when the folder is missing, which orEmpty turns into an empty
        // list.
        return directory.listFiles { file -> file.isFile && file.name.endsWith(".quarilix") }.orEmpty()
            .sortedWith(ReceivedThenByNameComparator(ReceivedLastModifiedComparator()))
            .map { TransferFile(it.name, it.absolutePath) }
    }

    override fun cancelIncomingTransfer() {
        // Closing the socket makes the read in copyExactly fail, so receive's finally block
        // deletes the partial file and clears progress.
        synchronized(this) { runCatching { incoming?.close() } }
    }

    override fun hostPinPairing(returnCode: String) {
        synchronized(this) {
            // Throws IOException unless the receiver for returnCode is open, before any state
            // changes.
            val current = pinListener(returnCode)
            // check throws IllegalStateException when the app isn't in the foreground.
            check(foreground()) { "Open Quarilix to pair." }
            // Any outgoing attempt or earlier host is cleared first, so this device takes part in
            // only one PIN pairing.
            clearPinPairing(PinPairingState.Hosting())
            current.extendForPinPairing()
            pinHost = PinHost(returnCode)
            // The bump republishes the advertisement, now with pinAvailable set.
            inboxVersion.value++
        }
    }

    override fun cancelPinPairing() {
        synchronized(this) { clearPinPairing(PinPairingState.Idle) }
    }

    override fun approvePinPairing() {
        // Only counts down the latch; hostPin, blocked in await, then sends PIN6. With no host,
        // nothing happens.
        synchronized(this) { pinHost?.approved?.countDown() }
    }

    override fun submitPairingPin(pin: String) {
        synchronized(this) {
            // Input is ignored unless an attempt exists and the state is EnterPin.
            val attempt = pinAttempt ?: return
            val state = pinState.value as? PinPairingState.EnterPin ?: return
            // Uses the byte comparison in matches; an unset expectedPin returns without using up
            // an attempt.
            if (matches(pin, attempt.expectedPin ?: return)) {
                pinState.value = PinPairingState.AwaitingApproval
                attempt.approve()
            } else if (state.attemptsRemaining > 1) {
                pinState.value = state.copy(attemptsRemaining = state.attemptsRemaining - 1)
            } else {
                clearPinPairing(PinPairingState.Failed("Too many wrong PINs. Start again to get a new PIN."))
            }
        }
    }

    /**
     * Callers hold the lock. Closing the attempt fails its approval wait and socket reads, and
     * closing the host socket ends hostPin's reads, so both protocol sides unwind through their
     * IOException paths.
     */
    private fun clearPinPairing(state: PinPairingState) {
        val hosting = pinHost != null
        pinAttempt?.close()
        pinAttempt = null
        pinHost?.close()
        pinHost = null
        pinState.value = state
        // NSD announces pin=1 only while hosting, so a change is published.
        if (hosting) inboxVersion.value++
    }

    /**
     * Callers hold the lock; the parsed code must equal the current receiver's pair, and its
     * server must still be open.
     */
    private fun pinListener(returnCode: String): Receiver =
        receiver?.takeIf { it.pair == LocalPairingCode.parse(returnCode) && !it.closed }
            ?: throw IOException("Open pairing on this device first.")

    /**
     * Also called from code that already holds the lock, which works because JVM monitors are
     * reentrant.
     */
    fun stop() {
        synchronized(this) {
            // Closing the server makes accept throw, which ends the receiver thread.
            receiver?.close()
            receiver = null
            runCatching { incoming?.close() }
            paired.value = null
            senderVerified.value = false
            clearPinPairing(PinPairingState.Idle)
            inboxVersion.value++
        }
    }

    /**
     * Client side shared by PAIR and UNPAIR: connect, read the receiver's nonce, let messages
     * build the request and expected reply from it, and throw IOException unless the reply
     * matches.
     */
    private suspend fun exchangePairingProof(
        pairing: LocalPairingCode,
        messages: (proofCode: String, key: ByteArray) -> Pair<String, String>,
    ) {
        val network = activeNetwork()
        // The token is base64, and its decoded bytes are the key; checkNotNull throws if decoding
        // returns null.
        val key = checkNotNull(pairing.token.decodeBase64()).toByteArray()
        try {
            network.sockets.createSocket().use { socket ->
                socket.soTimeout = 20_000
                // Connecting may take up to 4 s.
                socket.connect(InetSocketAddress(host(pairing), pairing.port), 4_000)
                val input = socket.getInputStream().buffered()
                val (request, expected) = messages(readChallenge(input), key)
                writeLine(socket.getOutputStream(), request)
                requireWire(matches(readLine(input), expected))
            }
        } finally {
            // The key copy is wiped even when the exchange fails.
            key.fill(0)
        }
    }

    override suspend fun verifyReceiver(code: String): Boolean {
        val pairing = parsed(code)
        val network = activeNetwork()
        // The caller's Job lets the watchdog close the socket on cancellation, which unblocks
        // socket calls that cancellation alone wouldn't interrupt.
        val operation = checkNotNull(currentCoroutineContext()[Job])
        val key = checkNotNull(pairing.token.decodeBase64()).toByteArray()
        return try {
            network.sockets.createSocket().use { socket ->
                socket.soTimeout = 3_000
                // activity isn't updated after this, so the 3 s socket timeouts end a stalled
                // check before the 30 s idle limit.
                val activity = AtomicLong(System.nanoTime())
                val watchdog = watch(socket, activity) { !operation.isActive }
                try {
                    socket.connect(InetSocketAddress(host(pairing), pairing.port), 3_000)
                    val input = socket.getInputStream().buffered()
                    val nonce = readChallenge(input)
                    val output = socket.getOutputStream()
                    // The tag covers this connection's fresh nonce, so a reply from an earlier
                    // connection won't match.
                    writeLine(output, "CHECK ${authenticate(key, "CHECK $nonce")}")
                    val expected = "CHECKED ${authenticate(key, "CHECKED $nonce")}"
                    // A wrong reply returns false rather than throwing.
                    matches(readLine(input), expected)
                } finally {
                    // cancel(false) stops future watchdog runs without interrupting one already
                    // running.
                    watchdog.cancel(false)
                }
            }
        } catch (caught: IOException) {
            // If the failure came from cancellation, this throws CancellationException; otherwise
            // any IOException is reported as false.
            operation.ensureActive()
            false
        } finally {
            key.fill(0)
        }
    }

    override suspend fun send(code: String, file: TransferFile, progress: (Long) -> Unit) {
        val pairing = parsed(code)
        val network = activeNetwork()
        val operation = checkNotNull(currentCoroutineContext()[Job])
        val source = File(file.path)
        // length() is 0 for a missing file, which the size check below rejects.
        val size = source.length()
        // For example, "Quarilix-abc.quarilix" becomes "abc".
        val displayName = file.name.removePrefix("Quarilix-").removeSuffix(".quarilix")
        require(size in 1L..MAX_LOCAL_PACKAGE_BYTES) { "Choose a valid Quarilix package." }
        // The receiver runs the same name check, because it builds file names from this value.
        require(identifierPattern.matches(displayName)) { "Choose a valid Quarilix package." }
        // The pairing token is the shared key; it is wiped once the transfer ends.
        val key = checkNotNull(pairing.token.decodeBase64()).toByteArray()
        try {
            network.sockets.createSocket().use { socket ->
                socket.soTimeout = 20_000
                val activity = AtomicLong(System.nanoTime())
                val watchdog = watch(socket, activity) { !operation.isActive }
                try {
                    socket.connect(
                        InetSocketAddress(host(pairing), pairing.port),
                        20_000,
                    )
                    val input = socket.getInputStream().buffered()
                    val output = socket.getOutputStream()
                    val nonce = readChallenge(input)
                    activity.set(System.nanoTime())
                    // The tag covers nonce, size and name, which the receiver recomputes from the
                    // fields it parses.
                    writeLine(output, "SEND $size $displayName ${authenticate(key, "SEND $nonce $size $displayName")}")
                    val readyReply = readLine(input)
                    // The receiver answers READY only after claiming its single incoming slot and
                    // creating the inbox folder.
                    requireWire(confirmed(readyReply, key, "READY", nonce, size.toString(), displayName))
                    activity.set(System.nanoTime())
                    progress(0)
                    source.inputStream().buffered().use { stream ->
                        copyExactly(stream, output, size) {
                            activity.set(System.nanoTime())
                            operation.ensureActive()
                            progress(it)
                        }
                    }
                    output.flush()
                    // The receiver sends OK only after renaming the file into its inbox, so this
                    // reply confirms the package was stored.
                    val reply = readLine(input)
                    requireWire(confirmed(reply, key, "OK", nonce, size.toString(), displayName))
                    // A confirmed transfer marks the pairing as recently used.
                    synchronized(this) {
                        receiver?.touchPair(code)
                    }
                } finally {
                    watchdog.cancel(false)
                }
            }
        } catch (caught: IOException) {
            // Cancellation is rethrown as is; other I/O failures are wrapped in a user-facing
            // message.
            operation.ensureActive()
            throw IOException(
                "The receiver couldn’t confirm the file. " +
                    "Keep Quarilix open on both devices and try again.",
                caught,
            )
        } finally {
            key.fill(0)
        }
    }

    override suspend fun connectPeer(code: String, returnCode: String) {
        val pairing = parsed(code)
        val returnPairing = parsed(returnCode)
        val canonicalCode = pairing.toString()
        // A code with the same token as the return code is refused, compared through session ids.
        if (serviceSessionId(pairing.token) == serviceSessionId(returnPairing.token)) {
            throw IllegalArgumentException("Use the pairing code from the other device.")
        }
        // The local receiver must still be advertising the return code.
        val returnReceiver = synchronized(this) {
            // Under the lock, no outgoing PIN attempt may be running, any hosted PIN pairing is
            // cleared, and beginPair limits incoming PAIR requests to this peer's code until
            // finishPair.
            val current = receiver
            if (current != null && current.pair == returnPairing) {
                // A running outgoing PIN attempt makes this fail with IOException.
                requireWire(pinAttempt == null)
                clearPinPairing(PinPairingState.Idle)
                current.beginPair(canonicalCode)
                current
            } else {
                throw IllegalStateException("Open pairing on this device first.")
            }
        }
        try {
            // Exchange the pairing proof before recording the code.
            exchangePairingProof(pairing) { proofCode, key ->
                val envelope = sealPairEnvelope(returnCode, proofCode, key)
                "PAIR $envelope" to "PAIRED ${authenticate(key, "PAIRED $proofCode $envelope")}"
            }
            synchronized(this) {
                // Recorded only after the peer answered PAIRED, so a failed exchange leaves paired
                // as it was.
                returnReceiver.recordPair(canonicalCode)
            }
        } catch (caught: Throwable) {
            synchronized(this) {
                // finishPair runs on both paths, so PAIR requests with any code are accepted again
                // afterwards.
                returnReceiver.finishPair()
            }
            throw caught
        }
        synchronized(this) {
            returnReceiver.finishPair()
        }
    }

    override suspend fun disconnectPeer(code: String) {
        val pairing = parsed(code)
        // Only a receiver whose confirmed pairing matches this code is forgotten.
        val activeReceiver = synchronized(this) {
            // Returns quietly when no receiver exists or its confirmed pairing is another code.
            receiver.takeIf { it != null && paired.value == pairing.toString() }
        } ?: return
        try {
            exchangePairingProof(pairing) { proofCode, key ->
                "UNPAIR ${authenticate(key, "UNPAIR $proofCode")}" to
                    "UNPAIRED ${authenticate(key, "UNPAIRED $proofCode")}"
            }
        } catch (caught: Throwable) {
            // Even when the peer can't be reached, the local receiver is stopped, so this side
            // forgets the pair before the error is rethrown.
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

    override suspend fun connectPinPeer(peer: NearbyPinPeer, returnCode: String) {
        // Anything that isn't a dotted private IPv4 literal is rejected before any connection is
        // made.
        val address = privatePeerAddress(peer.address)
        // Accepts ports 1 through 65535.
        require(peer.port in 1..<65_536) { "The nearby device could not be reached." }
        val network = activeNetwork()
        val operation = checkNotNull(currentCoroutineContext()[Job])
        // The socket is created before the attempt, so attempt.close can close it from other
        // threads.
        network.sockets.createSocket().use { socket ->
            val attempt = synchronized(this) {
                val returnReceiver = pinListener(returnCode)
                // Only one PIN pairing at a time, in either role.
                requireWire(pinHost == null && pinAttempt == null)
                // Refuses to connect to this device's own receiver address and port.
                requireWire(!(host(returnReceiver.pair) == address && returnReceiver.pair.port == peer.port))
                returnReceiver.extendForPinPairing()
                PinAttempt(
                    socket = socket,
                    deadline = System.nanoTime() + pinTimeoutNanos,
                ).also {
                    pinAttempt = it
                    pinState.value = PinPairingState.Connecting
                }
            }
            // Abort the attempt once the job is cancelled or the PIN deadline passes.
            val watchdog = scheduler.scheduleWithFixedDelay({
                if (!operation.isActive || System.nanoTime() >= attempt.deadline) {
                    attempt.close()
                }
            }, 0, 200, TimeUnit.MILLISECONDS)
            try {
                try {
                    // 60 s per read, compared with 20 s for transfers.
                    socket.soTimeout = 60_000
                    socket.connect(InetSocketAddress(address, peer.port), 4_000)
                    val input = socket.getInputStream().buffered()
                    val output = socket.getOutputStream()
                    // The nonce isn't used in the PIN exchange; the line is read only to keep the
                    // protocol in step.
                    readChallenge(input)
                    // PIN1 sends this side's offer, PIN2 reads the host's, PIN3 sends this side's
                    // reveal and PIN4 reads the host's; derive builds the shared key from both.
                    val handshake = LocalPinHandshake.create()
                    writeLine(output, "PIN1 ${handshake.offer}")
                    // The PIN2 line is capped at 225 bytes instead of the default 1024.
                    val peerOffer = LocalPinHandshake.readOffer(readLine(input, 225).split(' '), "PIN2")
                    writeLine(output, "PIN3 ${handshake.reveal}")
                    val key = handshake.derive(peerOffer, readPinField(input, "PIN4"), initiator = true)
                    try {
                        synchronized(this) {
                            // The attempt may have been cleared or replaced while the handshake
                            // ran.
                            requireWire(pinAttempt === attempt)
                            // submitPairingPin compares the typed PIN with this one; the host
                            // shows the PIN from its own key in the Confirm state.
                            attempt.expectedPin = LocalPinHandshake.pin(key)
                            pinState.value = PinPairingState.EnterPin(peer.name)
                        }
                        // Suspends until submitPairingPin approves; clearPinPairing or the
                        // watchdog makes it throw IOException instead.
                        attempt.awaitApproval()
                        // Our return code is sent, sealed, only after the PIN was confirmed.
                        writeLine(output, "PIN5 ${LocalPinHandshake.seal(returnCode, key, initiator = true)}")
                        val hostCode = LocalPinHandshake.open(readPinField(input, "PIN6"), key, initiator = false)
                        val hostPairing = LocalPairingCode.parse(hostCode)
                        synchronized(this) {
                            // The deadline is checked again because time passed while waiting for
                            // PIN6; the host's code must name the host we connected to, at the
                            // same port, with a session other than ours.
                            requireWire(pinAttempt === attempt && System.nanoTime() < attempt.deadline)
                            val returnReceiver = pinListener(returnCode)
                            requireWire(
                                hostPairing != null &&
                                    hostPairing.port == peer.port &&
                                    host(hostPairing) == socket.inetAddress &&
                                    serviceSessionId(hostPairing.token) != returnReceiver.sessionId,
                            )
                            returnReceiver.recordPair(hostCode)
                            clearPinPairing(PinPairingState.Idle)
                        }
                    } finally {
                        // The derived key is wiped on success and on failure.
                        key.fill(0)
                    }
                } catch (caught: IOException) {
                    // Cancellation is rethrown; otherwise, if this attempt is still current, it is
                    // marked Failed, with the deadline telling a timeout apart from other errors.
                    operation.ensureActive()
                    synchronized(this) {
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
                // Failed and successful paths already cleared pinAttempt, so this only resets to
                // Idle after other exits, such as cancellation.
                watchdog.cancel(false)
                synchronized(this) {
                    if (pinAttempt === attempt) {
                        clearPinPairing(PinPairingState.Idle)
                    }
                }
            }
        }
    }

    /** Answers one command on an accepted connection; a refused command just closes it. */
    private fun serve(current: Receiver, socket: Socket) {
        // Keyed by this receiver's token, the same key the client decodes from the code.
        val key = checkNotNull(current.pair.token.decodeBase64()).toByteArray()
        try {
            socket.use {
                socket.soTimeout = 20_000
                val input = socket.getInputStream().buffered()
                val output = socket.getOutputStream()
                // A fresh random nonce per connection; every reply tag includes it, so tags differ
                // on each connection.
                val nonce = CablePackage.createKey()
                writeLine(output, "QUARILIX $nonce")
                val fields = readLine(input).split(' ')
                // fields[0] exists even for an empty line, because split returns at least one
                // element.
                when (fields[0]) {
                    "CHECK" -> {
                        requireWire(fields.size == 2 && matches(fields[1], authenticate(key, "CHECK $nonce")))
                        // A correct CHECK tag shows the peer holds the token, so senderVerified is
                        // set.
                        senderVerified.value = true
                        writeLine(output, "CHECKED ${authenticate(key, "CHECKED $nonce")}")
                    }
                    "SEND" -> receive(current, socket, input, output, key, nonce, fields)
                    "PAIR" -> {
                        requireWire(fields.size == 2)
                        // The envelope opens only with the token and this connection's nonce as
                        // associated data; anything else throws IOException.
                        val code = parsed(openPairEnvelope(fields[1], nonce, key)).toString()
                        synchronized(this) {
                            // Refused if the receiver was replaced, an outgoing pair is waiting
                            // for a different code, or the code has this receiver's own session
                            // id.
                            requireWire(
                                receiver === current && current.accepts(code) &&
                                    serviceSessionId(parsed(code).token) != current.sessionId,
                            )
                            current.recordPair(code)
                        }
                        // The PAIRED tag covers the nonce and the exact envelope received, which
                        // is what connectPeer expects.
                        writeLine(output, "PAIRED ${authenticate(key, "PAIRED $nonce ${fields[1]}")}")
                    }
                    "UNPAIR" -> {
                        requireWire(fields.size == 2 && matches(fields[1], authenticate(key, "UNPAIR $nonce")))
                        // The pair ends here before the reply, so both sides have ended it when the
                        // peer reads UNPAIRED.
                        synchronized(this) {
                            if (receiver === current) stop()
                        }
                        writeLine(output, "UNPAIRED ${authenticate(key, "UNPAIRED $nonce")}")
                    }
                    "PIN1" -> hostPin(current, socket, input, output, fields)
                    else -> requireWire(false)
                }
            }
        } catch (_: Exception) {
            // The peer sees the closed connection as the refusal.
        } finally {
            // The key copy is wiped after every command.
            key.fill(0)
        }
    }

    /** Stores a package of exactly the announced size in the code's inbox folder, then confirms it. */
    private fun receive(
        current: Receiver,
        socket: Socket,
        input: InputStream,
        output: OutputStream,
        key: ByteArray,
        nonce: String,
        fields: List<String>,
    ) {
        requireWire(fields.size == 4)
        // A non-numeric size becomes 0, which the range check rejects.
        val size = fields[1].toLongOrNull() ?: 0L
        val name = fields[2]
        // The tag is recomputed from the parsed size and the name, so it must match what the
        // sender signed for this nonce.
        requireWire(
            size in 1L..MAX_LOCAL_PACKAGE_BYTES && identifierPattern.matches(name) &&
                matches(fields[3], authenticate(key, "SEND $nonce $size $name")),
        )
        val directory = File(receiveDir, current.sessionId)
        // The partial name ends in .part, so received() doesn't list it until the rename.
        val partial = File(directory, ".$name.part")
        synchronized(this) {
            // Only one incoming transfer at a time, and only for the current receiver.
            requireWire(receiver === current && incoming == null)
            incoming = socket
            current.touch()
        }
        try {
            requireWire(directory.isDirectory || directory.mkdirs())
            incomingWireProgress.value = IncomingWireProgress(0, size)
            // READY goes out only after the slot is claimed and the folder exists.
            writeLine(output, "READY ${authenticate(key, "READY $nonce $size $name")}")
            val started = System.nanoTime()
            partial.outputStream().use { file ->
                copyExactly(input, file, size) { done ->
                    val elapsed = (System.nanoTime() - started) / 1e9
                    incomingWireProgress.value =
                        IncomingWireProgress(done, size, (elapsed * (size - done) / done).toLong())
                }
            }
            synchronized(this) {
                // incoming must still be this socket, since stop and cancel close it, and the
                // rename must succeed before OK is sent.
                requireWire(incoming === socket && partial.renameTo(File(directory, "Quarilix-$name.quarilix")))
                current.touch()
                inboxVersion.value++
            }
            writeLine(output, "OK ${authenticate(key, "OK $nonce $size $name")}")
        } finally {
            // After a successful rename the partial file no longer exists, so this only removes
            // what a failure left behind.
            partial.delete()
            incomingWireProgress.value = null
            synchronized(this) {
                // Frees the slot only if it still belongs to this transfer.
                if (incoming === socket) incoming = null
            }
        }
    }

    /** The host's half of PIN1 to PIN6; the pair is recorded once the host approved. */
    private fun hostPin(current: Receiver, socket: Socket, input: InputStream, output: OutputStream, fields: List<String>) {
        val session = synchronized(this) {
            // The first PIN1 connection claims the host session; later ones, or any while the app
            // is in the background, are refused.
            pinHost?.takeIf { it.socket == null && receiver === current && foreground() }?.also {
                it.socket = socket
                current.extendForPinPairing()
            }
        }
        requireWire(session != null)
        try {
            // 60 s per read, matching the joining side.
            socket.soTimeout = 60_000
            val handshake = LocalPinHandshake.create()
            // fields already hold the PIN1 line that serve read.
            val peerOffer = LocalPinHandshake.readOffer(fields, "PIN1")
            writeLine(output, "PIN2 ${handshake.offer}")
            val key = handshake.derive(peerOffer, readPinField(input, "PIN3"), initiator = false)
            try {
                writeLine(output, "PIN4 ${handshake.reveal}")
                synchronized(this) {
                    requireWire(pinHost === session)
                    // Shows the PIN derived from the key, which the joining device's user must
                    // type.
                    pinState.value = PinPairingState.Confirm(LocalPinHandshake.pin(key))
                }
                val joinerCode = LocalPinHandshake.open(readPinField(input, "PIN5"), key, initiator = true)
                val joiner = LocalPairingCode.parse(joinerCode)
                // The joiner's code must parse and have a session id other than this receiver's.
                requireWire(joiner != null && serviceSessionId(joiner.token) != current.sessionId)
                // Waits up to two minutes for approvePinPairing; a timeout returns false and fails
                // the exchange.
                requireWire(session!!.approved.await(pinTimeoutNanos, TimeUnit.NANOSECONDS))
                synchronized(this) {
                    // Under the lock, a concurrent cancel can't fall between the session check,
                    // PIN6 and recording the pair.
                    requireWire(pinHost === session)
                    writeLine(output, "PIN6 ${LocalPinHandshake.seal(session.returnCode, key, initiator = false)}")
                    // pinListener throws if the receiver was closed in the meantime.
                    pinListener(session.returnCode).recordPair(joinerCode)
                    clearPinPairing(PinPairingState.Idle)
                }
            } finally {
                key.fill(0)
            }
        } catch (caught: IOException) {
            synchronized(this) {
                if (pinHost === session) {
                    clearPinPairing(PinPairingState.Failed("Couldn’t pair. Keep Quarilix open on both devices and try again."))
                }
            }
            // Rethrown so serve ends and closes the connection.
            throw caught
        }
    }

    companion object {
        /**
         * Source of the GCM nonces for pair envelopes.
         */
        private val random = SecureRandom()
        private val receiverLifetimeNanos = TimeUnit.MINUTES.toNanos(15)
        /**
         * The watchdog's idle limit, 30 s.
         */
        private const val idleNanos = 30_000_000_000L
        val pinTimeoutNanos = TimeUnit.MINUTES.toNanos(2)
        /**
         * One daemon thread runs every watchdog and never keeps the process alive.
         */
        val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "quarilix-watch").apply { isDaemon = true }
        }

        /** Closes [socket] once [cancelled] or idle for 30 s. */
        fun watch(socket: Socket, activity: AtomicLong, cancelled: () -> Boolean): Future<*> =
            scheduler.scheduleWithFixedDelay({
                // Closing the socket makes any blocked connect, read or write fail with
                // IOException.
                if (cancelled() || System.nanoTime() - activity.get() > idleNanos) runCatching { socket.close() }
            }, 200, 200, TimeUnit.MILLISECONDS)

        /**
         * Never asks for more bytes than are still owed, so nothing past size is consumed; e.g.
         * 150 KiB needs at least three reads of up to 64, 64 and 22 KiB.
         */
        fun copyExactly(input: InputStream, output: OutputStream, size: Long, progress: (Long) -> Unit) {
            val buffer = ByteArray(64 * 1024)
            var done = 0L
            while (done < size) {
                val count = input.read(buffer, 0, minOf(buffer.size.toLong(), size - done).toInt())
                // A stream that ends early throws EOFException, so a short transfer is never
                // treated as complete.
                if (count < 0) throw EOFException("The connection ended before the whole file arrived.")
                output.write(buffer, 0, count)
                done += count
                progress(done)
            }
        }

        /** HMAC-SHA256 of [message], unpadded base64url. */
        fun authenticate(key: ByteArray, message: String): String = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            Base64.getUrlEncoder().withoutPadding().encodeToString(doFinal(message.encodeToByteArray()))
        }

        fun parsed(code: String): LocalPairingCode =
            LocalPairingCode.parse(code) ?: throw IllegalArgumentException("Enter a Same Wi-Fi pairing code.")

        fun requireWire(condition: Boolean) {
            // Every protocol violation becomes IOException, which client methods and serve handle
            // like a network failure.
            if (!condition) throw IOException("The other device sent an unexpected reply.")
        }

        /** Seals [code] for the receiver that issued [proofCode], AES-GCM under the pairing token. */
        fun sealPairEnvelope(code: String, proofCode: String, key: ByteArray): String {
            // A new random 12-byte GCM nonce for each envelope, placed before the ciphertext.
            val nonce = ByteArray(12).also(random::nextBytes)
            val sealed = pairCipher(Cipher.ENCRYPT_MODE, key, nonce, proofCode).doFinal(code.encodeToByteArray())
            return Base64.getUrlEncoder().withoutPadding().encodeToString(nonce + sealed)
        }

        private fun openPairEnvelope(envelope: String, proofCode: String, key: ByteArray): String = try {
            val data = Base64.getUrlDecoder().decode(envelope)
            // More than 28 bytes means 12 nonce bytes, a 16-byte tag and at least one byte of
            // plaintext.
            requireWire(data.size > 28)
            pairCipher(Cipher.DECRYPT_MODE, key, data.copyOf(12), proofCode)
                .doFinal(data, 12, data.size - 12).decodeToString()
        } catch (caught: java.security.GeneralSecurityException) {
            throw IOException("The pairing request could not be verified.", caught)
        }

        private fun pairCipher(mode: Int, key: ByteArray, nonce: ByteArray, proofCode: String) =
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                // The receiver's nonce is bound as associated data, so the envelope opens only on
                // the connection it was sealed for.
                updateAAD(proofCode.encodeToByteArray())
            }

        /** Public id of a receiver session, also its NSD `sid` and its inbox folder. */
        fun serviceSessionId(token: String): String =
            MessageDigest.getInstance("SHA-256").digest(token.encodeToByteArray())
                .take(16).joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /**
         * Decodes each hex pair back into a byte, e.g. c0a80105 becomes 192.168.1.5.
         */
        fun host(pairing: LocalPairingCode): InetAddress =
            InetAddress.getByAddress(pairing.address.chunked(2).map { it.toInt(16).toByte() }.toByteArray())

        /** A dotted private IPv4 literal from NSD, taken without DNS. */
        fun privatePeerAddress(address: String): InetAddress {
            val octets = address.split('.').mapNotNull { it.toIntOrNull()?.takeIf { octet -> octet in 0..255 } }
            require(octets.size == 4 && address.count { it == '.' } == 3 && isPrivateIpv4(octets[0], octets[1])) {
                "The nearby device could not be reached."
            }
            // getByAddress builds the address from raw bytes, with no name lookup.
            return InetAddress.getByAddress(octets.map { it.toByte() }.toByteArray())
        }

        fun readChallenge(input: InputStream): String {
            // The first line every receiver sends; its nonce must match tokenPattern.
            val fields = readLine(input).split(' ')
            requireWire(fields.size == 2 && fields[0] == "QUARILIX" && tokenPattern.matches(fields[1]))
            return fields[1]
        }

        /**
         * Reads one byte at a time, so nothing after the newline is taken from the stream; a line
         * longer than limit bytes throws.
         */
        fun readLine(input: InputStream, limit: Int = 1024): String {
            val line = java.io.ByteArrayOutputStream()
            while (true) {
                val next = input.read()
                if (next < 0) throw EOFException("The other device closed the connection.")
                if (next == '\n'.code) return line.toString(Charsets.UTF_8)
                requireWire(line.size() < limit)
                line.write(next)
            }
        }

        fun readPinField(input: InputStream, verb: String): String {
            val fields = readLine(input).split(' ')
            requireWire(fields.size == 2 && fields[0] == verb)
            return fields[1]
        }

        fun writeLine(output: OutputStream, line: String) {
            // Flushes at once, because the peer waits for each line before answering.
            output.write("$line\n".encodeToByteArray())
            output.flush()
        }

        /**
         * The expected reply is the verb followed by a tag over the verb and fields joined by
         * spaces, e.g. OK followed by the tag of "OK nonce size name".
         */
        fun confirmed(reply: String, key: ByteArray, verb: String, vararg fields: String): Boolean =
            matches(reply, "$verb ${authenticate(key, listOf(verb, *fields).joinToString(" "))}")

        /**
         * MessageDigest.isEqual compares the bytes without stopping at the first difference.
         */
        fun matches(actual: String, expected: String): Boolean =
            MessageDigest.isEqual(actual.encodeToByteArray(), expected.encodeToByteArray())
    }
}
