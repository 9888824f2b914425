package studio.quarilix

import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.ByteString.Companion.decodeBase64
import studio.quarilix.SocketLocalNetworkTransfer.Companion.authenticate
import studio.quarilix.SocketLocalNetworkTransfer.Companion.host
import studio.quarilix.SocketLocalNetworkTransfer.Companion.matches
import studio.quarilix.SocketLocalNetworkTransfer.Companion.parsed
import studio.quarilix.SocketLocalNetworkTransfer.Companion.readChallenge
import studio.quarilix.SocketLocalNetworkTransfer.Companion.readLine
import studio.quarilix.SocketLocalNetworkTransfer.Companion.writeLine

/**
 * Returns true only when the receiver's reply matches a CHECKED tag over this connection's nonce.
 * I/O failures give false instead of throwing.
 */
internal suspend fun SocketLocalNetworkTransfer.verifyReceiver(code: String): Boolean {
    val pairing = parsed(code)
    val network = activeNetwork()
    val operation = checkNotNull(currentCoroutineContext()[Job])
    val key = checkNotNull(pairing.token.decodeBase64()).toByteArray()
    return try {
        network.sockets.createSocket().use { socket ->
            socket.soTimeout = 3_000
            val activity = AtomicLong(System.nanoTime())
            val watchdog = SocketLocalNetworkTransfer.watch(socket, activity) { !operation.isActive }
            try {
                socket.connect(InetSocketAddress(host(pairing), pairing.port), 3_000)
                val input = socket.getInputStream().buffered()
                val nonce = readChallenge(input)
                val output = socket.getOutputStream()
                writeLine(output, "CHECK ${authenticate(key, "CHECK $nonce")}")
                val expected = "CHECKED ${authenticate(key, "CHECKED $nonce")}"
                matches(readLine(input), expected)
            } finally {
                watchdog.cancel(false)
            }
        }
    } catch (caught: IOException) {
        // Cancellation still propagates. Any other I/O error means the receiver is treated as
        // unreachable.
        operation.ensureActive()
        false
    } finally {
        // The key is wiped whether the check succeeds, fails or throws.
        key.fill(0)
    }
}
