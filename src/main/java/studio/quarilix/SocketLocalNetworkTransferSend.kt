package studio.quarilix

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.ByteString.Companion.decodeBase64
import studio.quarilix.SocketLocalNetworkTransfer.Companion.authenticate
import studio.quarilix.SocketLocalNetworkTransfer.Companion.confirmed
import studio.quarilix.SocketLocalNetworkTransfer.Companion.host
import studio.quarilix.SocketLocalNetworkTransfer.Companion.parsed
import studio.quarilix.SocketLocalNetworkTransfer.Companion.readChallenge
import studio.quarilix.SocketLocalNetworkTransfer.Companion.readLine
import studio.quarilix.SocketLocalNetworkTransfer.Companion.requireWire
import studio.quarilix.SocketLocalNetworkTransfer.Companion.writeLine

internal suspend fun SocketLocalNetworkTransfer.send(code: String, transferFile: TransferFile, progress: (Long) -> Unit) {
    val pairing = parsed(code)
    val network = activeNetwork()
    val operation = checkNotNull(currentCoroutineContext()[Job])
    val source = File(transferFile.path)
    val size = source.length()
    // For example, "Quarilix-abc.quarilix" becomes "abc".
    val displayName = transferFile.name.removePrefix("Quarilix-").removeSuffix(".quarilix")
    // Empty files and files over 4 GiB (4,294,967,296 bytes) are rejected.
    require(size in 1L..4_294_967_296L) { "Choose a valid Quarilix package." }
    require(SocketLocalNetworkTransfer.identifier.matches(displayName)) { "Choose a valid Quarilix package." }
    // The pairing token is the shared key; it is wiped once the transfer ends.
    val key = checkNotNull(pairing.token.decodeBase64()).toByteArray()
    try {
        network.sockets.createSocket().use { socket ->
            socket.soTimeout = 20_000
            // Activity is refreshed after each step and chunk, so the timestamp handed to watch
            // tracks the last progress.
            val activity = AtomicLong(System.nanoTime())
            val watchdog = SocketLocalNetworkTransfer.watch(socket, activity) { !operation.isActive }
            try {
                socket.connect(
                    InetSocketAddress(host(pairing), pairing.port),
                    20_000,
                )
                val input = socket.getInputStream().buffered()
                val output = socket.getOutputStream()
                val nonce = readChallenge(input)
                activity.set(System.nanoTime())
                // The tag covers the receiver's fresh nonce together with the size and the name.
                writeLine(output, "SEND $size $displayName ${authenticate(key, "SEND $nonce $size $displayName")}")
                val readyReply = readLine(input)
                // READY must confirm the same nonce, size and name before any file byte is sent.
                requireWire(confirmed(readyReply, key, "READY", nonce, size.toString(), displayName))
                activity.set(System.nanoTime())
                progress(0)
                source.inputStream().buffered().use { stream ->
                    SocketLocalNetworkTransfer.copyExactly(stream, output, size) {
                        activity.set(System.nanoTime())
                        // Cancellation is checked on every progress callback, which aborts the
                        // copy partway.
                        operation.ensureActive()
                        progress(it)
                    }
                }
                // The output is flushed before waiting for OK, so the final bytes reach the
                // receiver.
                output.flush()
                val reply = readLine(input)
                requireWire(confirmed(reply, key, "OK", nonce, size.toString(), displayName))
                // A confirmed transfer marks the pairing as recently used.
                synchronized(this) {
                    // The pairing is touched using the code string exactly as the caller passed
                    // it.
                    receiver?.touchPair(code)
                }
            } finally {
                watchdog.cancel(false)
            }
        }
    } catch (caught: IOException) {
        // Cancellation propagates unchanged. Only real I/O failures are wrapped with the
        // user-facing message.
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
