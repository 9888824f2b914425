/*
 * Tests of the same-network path between two simulated devices. Each Phone is a Device activity
 * with its own no-backup folder, registered with the shadow ConnectivityManager as a Wi-Fi or
 * Ethernet network that owns one of the run's site-local IPv4 addresses. All phones share that one
 * connectivity shadow, so each step runs inside Phone.run, which first makes that phone's network
 * the active one. Receivers listen on real sockets, advertise through the shadow NsdManager and
 * store incoming files in a local inbox the tests list. startSend plays a sender by hand, so tests
 * can write bad tags, oversize requests and cut-off streams.
 */
package studio.quarilix

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.ByteString.Companion.decodeBase64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowNsdManager
import studio.quarilix.SocketLocalNetworkTransfer.Companion.authenticate
import studio.quarilix.SocketLocalNetworkTransfer.Companion.readChallenge
import studio.quarilix.SocketLocalNetworkTransfer.Companion.readLine
import studio.quarilix.SocketLocalNetworkTransfer.Companion.writeLine

/**
 * Two devices, each an activity with its own storage, its own AndroidTransferPlatform and
 * QuarilixService, talking over real sockets on the private addresses of the test run's network
 * namespace (scripts/jvm/bin/java). Robolectric's connectivity shadows hand each device its Wi-Fi.
 */
@RunWith(RobolectricTestRunner::class)
class SameWifiTest {
    /**
     * Makes its platform in onCreate and keys its storage on the device extra. getNoBackupFilesDir
     * uses !! on that extra, so a Device started without it throws.
     */
    class Device : ComponentActivity() {
        lateinit var platform: AndroidTransferPlatform

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            platform = AndroidTransferPlatform(this, "")
        }

        override fun getNoBackupFilesDir() = File(super.getNoBackupFilesDir(), intent.getStringExtra("device")!!)
    }

    /**
     * Site-local IPv4 addresses of the host, sorted by their text so indexes stay stable across
     * reads. Phone indexes 0 and 1, so at least two are needed.
     */
    private val addresses = NetworkInterface.getNetworkInterfaces().toList()
        .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().filter { it.isSiteLocalAddress }
        .sortedBy { it.hostAddress }
    /**
     * Shadow of the application's ConnectivityManager with every network removed first, so only
     * the networks the Phones add are present.
     */
    private val connectivity = shadowOf(
        androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java),
    ).apply { clearAllNetworks() }

    /** One device on its own network: Wi-Fi (type 1) or Ethernet (type 9), with one namespace address. */
    private inner class Phone(val type: Int) {
        /**
         * Connected network info of the given type; run makes it the active network info.
         */
        val info: NetworkInfo = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED,
        )
        /**
         * Wi-Fi takes the first address and any other type the second, so a Wi-Fi phone and an
         * Ethernet phone get different addresses. Two phones of the same type would share an
         * address.
         */
        val address = addresses[if (type == ConnectivityManager.TYPE_WIFI) 0 else 1]
        /**
         * The device extra is the type number, so each type gets its own storage folder; setup()
         * runs onCreate, which makes the platform.
         */
        val device = Robolectric.buildActivity(Device::class.java, Intent().putExtra("device", "$type")).setup().get()
        val platform = device.platform
        val service = QuarilixService(platform)
        val transfer = platform.socketTransfer

        val network: Network = ShadowNetwork.newInstance(type)

        init {
            // Registers the network with its info, a transport matching its type, and a /24 link
            // address on this phone's IP.
            connectivity.addNetwork(network, info)
            connectivity.setNetworkCapabilities(
                network,
                ShadowNetworkCapabilities.newInstance().also {
                    shadowOf(it).addTransportType(
                        if (type == ConnectivityManager.TYPE_WIFI) NetworkCapabilities.TRANSPORT_WIFI
                        else NetworkCapabilities.TRANSPORT_ETHERNET,
                    )
                },
            )
            connectivity.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(address, 24)) })
        }

        /** Runs [block] with this device's network as the active one. */
        fun <T> run(block: suspend Phone.() -> T): T {
            // Switches the shared active network before the block. A later run of another phone
            // switches it again, so every step that needs a given network must go through run.
            connectivity.setActiveNetworkInfo(info)
            return runBlocking { block() }
        }

        /**
         * Files under local-inbox at any depth. A missing folder yields an empty list.
         */
        fun inbox() = File(device.noBackupFilesDir, "Quarilix/local-inbox").walk().filter { it.isFile }.toList()
    }

    /**
     * Runs every task queued on the main looper, so posted work is done before a shadow is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun nsd(phone: Phone) = Shadow.extract<ShadowNsdManager>(phone.device.getSystemService(NsdManager::class.java))

    /**
     * Looks up the registration by the service name built from Build.MODEL and by the service
     * type, and gives null when nothing is registered under that key.
     */
    private fun advertised(phone: Phone): NsdServiceInfo? {
        idle()
        val key = NsdServiceInfo().apply {
            serviceName = "Quarilix ${Build.MODEL}"
            serviceType = "_quarilix._tcp."
        }
        return nsd(phone).getRegistrationListener(key)?.let { nsd(phone).getRegisteredServiceInfo(it) }
    }

    /**
     * A temp file of the given size whose bytes depend on the index and on the name's length.
     */
    private fun file(name: String, size: Int) = File.createTempFile("source", name).apply {
        writeBytes(ByteArray(size) { (it * 31 + name.length).toByte() })
    }.let { TransferFile(name, it.absolutePath) }

    /**
     * Checks the condition about every 20 ms and fails with Timed out once 10 seconds have passed;
     * it returns at once if the condition already holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun receiveListensOnTheWifiAddressAndIsAdvertised() {
        val receiver = Phone(ConnectivityManager.TYPE_WIFI)
        // The code is made while the receiver's Wi-Fi network is active.
        val code = receiver.run { service.wirelessInvite() }
        val pairing = checkNotNull(LocalPairingCode.parse(code))
        assertTrue(code.startsWith("OW2L."))
        // The host in the code is the receiver's Wi-Fi address, and a plain TCP connect below
        // shows the port accepts connections.
        assertEquals(receiver.address, SocketLocalNetworkTransfer.host(pairing))
        assertTrue(receiver.platform.localNetwork.isListening(code))
        Socket(receiver.address, pairing.port).close()
        val service = checkNotNull(advertised(receiver))
        assertEquals(pairing.port, service.port)
        // The advertised sid matches the session id, and there is no pin attribute while no PIN
        // pairing is hosted.
        assertEquals(receiver.transfer.advertisement?.sessionId, service.attributes["sid"]?.decodeToString())
        assertNull(service.attributes["pin"])

        // Stopping closes the listener and removes the NSD registration.
        receiver.platform.stopLocalReceiving()
        assertFalse(receiver.platform.localNetwork.isListening(code))
        assertNull(advertised(receiver))
    }

    @Test
    fun verifiedSendArrivesByteForByte() {
        val receiver = Phone(ConnectivityManager.TYPE_WIFI)
        val sender = Phone(ConnectivityManager.TYPE_ETHERNET)
        val code = receiver.run { service.wirelessInvite() }
        val files = listOf(file("photo.jpg", 3 * 1024 * 1024 + 7), file("notes.txt", 10))
        val sent = mutableListOf<TransferProgress>()
        sender.run {
            // Started before the send, on another dispatcher, so it can catch the first non-null
            // progress the receiver publishes while the bytes arrive.
            val incoming = CoroutineScope(Dispatchers.Default).async {
                receiver.transfer.incomingWireProgress.filterNotNull().first()
            }
            assertTrue(service.verifyReceiver(code))
            service.send(code, files, { sent += it })
            // The receiver reported progress while the bytes came in.
            assertTrue(withTimeout(5_000) { incoming.await() }.totalBytes > 0)
        }
        assertTrue(receiver.transfer.senderVerified.value)
        assertTrue(sent.last().isComplete)
        // Both files wait in the inbox until the receiver opens them.
        assertEquals(2, receiver.inbox().size)
        // Opening returns the files under their original names with identical bytes, and leaves
        // the inbox empty.
        val opened = receiver.run { service.receiveWireless(code) }
        assertEquals(files.map { it.name }.sorted(), opened.map { it.name }.sorted())
        files.forEach { original ->
            assertArrayEquals(File(original.path).readBytes(), File(opened.single { it.name == original.name }.path).readBytes())
        }
        assertTrue(receiver.inbox().isEmpty())

        // A code with another token is not this receiver's: the check fails, and so does a send.
        val wrong = pairingWithToken(code, CablePackage.createKey())
        sender.run {
            assertFalse(service.verifyReceiver(wrong))
            val error = runCatching { service.send(wrong, files.take(1)) }.exceptionOrNull()
            // The message is matched by prefix, and it contains a typographic apostrophe.
            assertTrue(error is IOException && error.message!!.startsWith("The receiver couldn’t confirm the file."))
        }
        // The refused send leaves nothing in the inbox.
        assertTrue(receiver.inbox().isEmpty())
    }

    /**
     * Keeps every field of the parsed code except the token.
     */
    private fun pairingWithToken(code: String, token: String) =
        checkNotNull(LocalPairingCode.parse(code)).copy(token = token).toString()

    @Test
    fun pairedDevicesSendBothWaysUntilDisconnected() {
        val first = Phone(ConnectivityManager.TYPE_WIFI)
        val second = Phone(ConnectivityManager.TYPE_ETHERNET)
        val firstCode = first.run { service.wirelessInvite() }
        val secondCode = second.run { service.wirelessInvite() }
        // Called on the second phone with the first phone's code, then its own. Afterwards each
        // side records the other's code as paired.
        second.run { service.connectLocalPeer(firstCode, secondCode) }
        assertEquals(firstCode, second.transfer.pairedCode.value)
        assertEquals(secondCode, first.transfer.pairedCode.value)

        // Each phone sends to the other's code and receives at its own.
        second.run { service.send(firstCode, listOf(file("a.txt", 100))) }
        first.run { service.send(secondCode, listOf(file("b.txt", 200))) }
        assertEquals(listOf("a.txt"), first.run { service.receiveWireless(firstCode) }.map { it.name })
        assertEquals(listOf("b.txt"), second.run { service.receiveWireless(secondCode) }.map { it.name })

        // Disconnecting from one side clears the pairing on both sides and stops both listeners.
        second.run { service.disconnectLocalPeer(firstCode) }
        assertNull(second.transfer.pairedCode.value)
        assertNull(first.transfer.pairedCode.value)
        assertFalse(first.transfer.isListening(firstCode))
        assertFalse(second.transfer.isListening(secondCode))
    }

    /** The host advertises pin=1; the joiner finds it through NSD discovery and joins it. */
    private fun discoveredPinPeer(host: Phone, hosted: NsdServiceInfo, joiner: Phone): NearbyPinPeer {
        assertEquals("1", hosted.attributes["pin"]?.decodeToString())
        val discovery = joiner.platform.nearbyDiscovery
        // Discovery starts before the network callbacks announce the joiner's network.
        discovery.start()
        // Discovery on API 33+ follows the Wi-Fi networks that ConnectivityManager reports.
        connectivity.networkCallbacks.forEach { it.onAvailable(joiner.network) }
        idle()
        // Exactly one discovery listener must exist for the type; single() fails otherwise.
        val listener = nsd(joiner).getDiscoveryListeners("_quarilix._tcp.")!!.single()
        listener.onServiceFound(hosted)
        idle()
        // Answers the resolve request by hand, with the host's address and port and the advertised
        // attributes turned into strings.
        nsd(joiner).getResolveListeners(hosted)!!.single().onServiceResolved(
            NsdServiceInfo().apply {
                serviceName = hosted.serviceName
                serviceType = hosted.serviceType
                port = hosted.port
                hostAddresses = listOf(host.address)
                hosted.attributes.forEach { (name, value) -> setAttribute(name, value.decodeToString()) }
            },
        )
        idle()
        // The resolved service, which carries pin=1, becomes the only PIN peer.
        return discovery.state.value.pinPeers.single()
    }

    @Test
    fun pinPairingAfterAWrongPin() {
        val host = Phone(ConnectivityManager.TYPE_WIFI)
        val joiner = Phone(ConnectivityManager.TYPE_ETHERNET)
        val hostCode = host.run { service.wirelessInvite() }
        // Hosting turns the state to Hosting and puts pin=1 into the advertisement.
        host.transfer.hostPinPairing(hostCode)
        assertEquals(PinPairingState.Hosting(), host.transfer.pinPairing.value)
        // Both devices are named after Build.MODEL, so the host's service is read before the
        // joiner's receiver registers under the same name.
        val hosted = checkNotNull(advertised(host))
        val joinerCode = joiner.run { service.wirelessInvite() }
        val peer = discoveredPinPeer(host, hosted, joiner)
        joiner.run {
            // connectPinPeer suspends until pairing ends, so it runs on another dispatcher while
            // the test plays both sides.
            val joining = CoroutineScope(Dispatchers.Default).async { transfer.connectPinPeer(peer, joinerCode) }
            waitFor { transfer.pinPairing.value is PinPairingState.EnterPin && host.transfer.pinPairing.value is PinPairingState.Confirm }
            val pin = (host.transfer.pinPairing.value as PinPairingState.Confirm).pin
            // The wrong PIN is 000000, or 000001 when the real PIN is 000000, so it always differs
            // from the real one.
            transfer.submitPairingPin(if (pin == "000000") "000001" else "000000")
            // After one wrong PIN the joiner asks again, and its state now carries 2.
            assertEquals(PinPairingState.EnterPin(peer.name, 2), transfer.pinPairing.value)
            transfer.submitPairingPin(pin)
            // The correct PIN on the joiner, then the host's approval, lets connectPinPeer return.
            host.transfer.approvePinPairing()
            withTimeout(10_000) { joining.await() }
        }
        waitFor { host.transfer.pinPairing.value == PinPairingState.Idle }
        assertEquals(PinPairingState.Idle, joiner.transfer.pinPairing.value)
        assertEquals(hostCode, joiner.transfer.pairedCode.value)
        assertEquals(joinerCode, host.transfer.pairedCode.value)
        // Once pairing is done, the advertisement no longer carries pin.
        assertNull(advertised(host)!!.attributes["pin"])
    }

    @Test
    fun wrongPinsFailThePairingAndCancelEndsHosting() {
        val host = Phone(ConnectivityManager.TYPE_WIFI)
        val joiner = Phone(ConnectivityManager.TYPE_ETHERNET)
        val joinerCode = joiner.run { service.wirelessInvite() }
        val hostCode = host.run { service.wirelessInvite() }
        host.transfer.hostPinPairing(hostCode)
        // The peer is built by hand from the host's address and the port in its code, without
        // discovery.
        val peer = NearbyPinPeer("Host", host.address.hostAddress!!, LocalPairingCode.parse(hostCode)!!.port)
        joiner.run {
            val joining = CoroutineScope(Dispatchers.Default).async { transfer.connectPinPeer(peer, joinerCode) }
            waitFor { transfer.pinPairing.value is PinPairingState.EnterPin && host.transfer.pinPairing.value is PinPairingState.Confirm }
            val pin = (host.transfer.pinPairing.value as PinPairingState.Confirm).pin
            // PIN_ATTEMPT_LIMIT wrong PINs in a row move the joiner to Failed and end
            // connectPinPeer.
            repeat(PIN_ATTEMPT_LIMIT) { transfer.submitPairingPin(if (pin == "000000") "000001" else "000000") }
            assertTrue(transfer.pinPairing.value is PinPairingState.Failed)
            withTimeout(10_000) { joining.await() }
        }
        // The host also ends in Failed, and neither side records a paired code.
        waitFor { host.transfer.pinPairing.value is PinPairingState.Failed }
        assertNull(host.transfer.pairedCode.value)
        assertNull(joiner.transfer.pairedCode.value)

        // Hosting again and then cancelling returns to Idle and leaves no advertisement with a PIN
        // available.
        host.transfer.hostPinPairing(hostCode)
        host.transfer.cancelPinPairing()
        assertEquals(PinPairingState.Idle, host.transfer.pinPairing.value)
        assertNull(host.transfer.advertisement?.takeIf { it.pinAvailable })
    }

    /** Opens a SEND the way a sender does and writes [sent] of [size] bytes; returns the open socket. */
    private fun startSend(code: String, size: Long, sent: Int, tag: ((String) -> String)? = null): Socket {
        val pairing = checkNotNull(LocalPairingCode.parse(code))
        // The token in the code, decoded from base64, is the key for the proof.
        val key = checkNotNull(pairing.token.decodeBase64()).toByteArray()
        val socket = Socket()
        socket.connect(InetSocketAddress(SocketLocalNetworkTransfer.host(pairing), pairing.port))
        // A 5-second read timeout, so a silent receiver fails the read instead of blocking the
        // test.
        socket.soTimeout = 5_000
        val input = socket.getInputStream().buffered()
        // The receiver speaks first with a nonce. The proof signs the nonce, size and name unless
        // the tag override replaces it.
        val nonce = readChallenge(input)
        val name = "0123456789abcdef0123456789abcdef"
        val proof = tag?.invoke(nonce) ?: authenticate(key, "SEND $nonce $size $name")
        writeLine(socket.getOutputStream(), "SEND $size $name $proof")
        // A negative sent value stops after the request line, for cases the receiver must refuse.
        // Otherwise the receiver has to answer READY, and then gets that many zero bytes.
        if (sent >= 0) {
            assertTrue(readLine(input).startsWith("READY "))
            socket.getOutputStream().write(ByteArray(sent))
            socket.getOutputStream().flush()
        }
        return socket
    }

    private fun refused(socket: Socket) = socket.use {
        // Passes when the read gives end of stream; a read that throws also counts as -1. The
        // socket is closed afterwards.
        assertEquals(-1, runCatching { it.getInputStream().read() }.getOrDefault(-1))
    }

    @Test
    fun stopAndCancelLeaveNoPartialFile() {
        val receiver = Phone(ConnectivityManager.TYPE_WIFI)
        val code = receiver.run { service.wirelessInvite() }
        // Sends 1,000 of the 1,000,000 announced bytes; the receiver then cancels while the socket
        // is still open.
        startSend(code, 1_000_000, 1000).use {
            waitFor { receiver.transfer.incomingWireProgress.value?.receivedBytes == 1000L }
            receiver.transfer.cancelIncomingTransfer()
            refused(it)
        }
        waitFor { receiver.transfer.incomingWireProgress.value == null }
        assertTrue(receiver.inbox().isEmpty())
        // Cancelling one incoming transfer keeps the listener running.
        assertTrue(receiver.transfer.isListening(code))

        startSend(code, 1_000_000, 1000).use {
            waitFor { receiver.transfer.incomingWireProgress.value != null }
            // Stopping instead ends the transfer, closes the listener and removes the
            // advertisement.
            receiver.platform.stopLocalReceiving()
            refused(it)
        }
        waitFor { receiver.transfer.incomingWireProgress.value == null }
        assertTrue(receiver.inbox().isEmpty())
        assertFalse(receiver.transfer.isListening(code))
        assertNull(receiver.transfer.advertisement)
    }

    @Test
    fun protocolErrors() {
        val receiver = Phone(ConnectivityManager.TYPE_WIFI)
        val sender = Phone(ConnectivityManager.TYPE_ETHERNET)
        val code = receiver.run { service.wirelessInvite() }
        // Bad tag: no READY.
        refused(startSend(code, 10, -1) { nonce -> authenticate(ByteArray(32), "SEND $nonce 10 x") })
        // A package over 4 GiB is refused before any byte.
        refused(startSend(code, MAX_LOCAL_PACKAGE_BYTES + 1, -1))
        // The sender goes away part way: nothing stays in the inbox.
        startSend(code, 100_000, 5000).close()
        // Waits for the progress to clear before checking that the partial file is gone.
        waitFor { receiver.transfer.incomingWireProgress.value == null }
        assertTrue(receiver.inbox().isEmpty())
        // The receiver goes away: the send fails with the code's message.
        receiver.platform.stopLocalReceiving()
        sender.run {
            // With the receiver stopped, both the check and the send fail.
            assertFalse(service.verifyReceiver(code))
            val error = runCatching { service.send(code, listOf(file("late.txt", 10))) }.exceptionOrNull()
            assertNotNull(error)
            assertTrue(error!!.message!!.startsWith("The receiver couldn’t confirm the file."))
        }
        try {
            // Pairing with the stopped receiver must throw IOException and leave no paired code.
            sender.run { service.connectLocalPeer(code, service.wirelessInvite()) }
            fail("Pairing with a receiver that is gone must fail")
        } catch (_: IOException) {
        }
        assertNull(sender.transfer.pairedCode.value)
    }
}
