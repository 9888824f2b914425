/*
 * Robolectric tests for cable transfers through QuarilixService, with sender and receiver on
 * separate devices from device(). sender.send seals packages for the receiver's cableInvite code,
 * and receiver.openCable needs that same code to restore them. The tests also cover refusal of
 * one's own code, altered or foreign packages, and how inviteMode and pairingValue read cable, LAN
 * and relay codes.
 */
package studio.quarilix

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CableTransferTest {
    private val sender = QuarilixService(device("sender").second)
    private val receiver = QuarilixService(device("receiver").second)
    /**
     * mapOf keeps insertion order, and the name-order assertions below rely on it.
     */
    private val originals = mapOf("notes.txt" to "hello".toByteArray(), "video.bin" to ByteArray(1_500_000) { (it % 251).toByte() })

    private fun files() = originals.map { (name, bytes) ->
        val file = File(sender.platform.workDirectory, "made/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        TransferFile(name, file.path)
    }
    /**
     * walk lists the folder recursively and the isFile filter drops directories, so a missing or
     * empty folder yields an empty list.
     */
    private fun received(service: QuarilixService) =
        File(service.platform.workDirectory, "received").walk().filter { it.isFile }.toList()

    @Test fun cableInviteIsKeptAsTheLatestCableCode() {
        val code = receiver.cableInvite()
        assertTrue(code.matches(Regex("OW1C\\.[A-Za-z0-9_-]{43}")))
        // The latest invite is kept per mode, so the cable code is not reported for Wireless.
        assertEquals(code, receiver.lastInvite(TransferMode.Cable))
        assertNull(receiver.lastInvite(TransferMode.Wireless))
    }

    @Test fun sendSealsPackagesThatTheReceiverOpensByteForByte() = runBlocking {
        val code = receiver.cableInvite()
        val rows = mutableListOf<TransferProgress>()
        // Every progress report is collected; the first and last phases and the final file list
        // are then checked.
        val packages = sender.send(code, files(), { rows += it })
        packages.forEach { assertTrue(it.name.matches(Regex("Quarilix-[0-9a-f]{32}\\.quarilix"))) }
        assertEquals("Preparing packages", rows.first().phase)
        assertEquals("Packages ready to copy", rows.last().phase)
        assertEquals(listOf("notes.txt", "video.bin"), rows.last().files.map { it.name })
        assertTrue(rows.last().isComplete)
        val opened = receiver.openCable(code, packages)
        assertEquals(originals.keys.toList(), opened.map { it.name })
        opened.forEach { assertArrayEquals(originals[it.name], File(it.path).readBytes()) }
    }

    @Test fun ownCodeIsRefusedForSending() {
        val code = sender.cableInvite()
        val error = assertThrows(IllegalArgumentException::class.java) { runBlocking { sender.send(code, files()) } }
        assertEquals("Enter this pairing code on the other device.", error.message)
    }

    @Test fun foreignOrAlteredPackagesAreRefusedAndLeaveNoPartialOriginal() = runBlocking {
        val code = receiver.cableInvite()
        val packages = sender.send(code, files())
        // Adds one to the byte 40 from the end of the second package, wrapping on overflow, and
        // writes the file back.
        val altered = File(packages[1].path).apply { writeBytes(readBytes().also { it[it.size - 40] = (it[it.size - 40] + 1).toByte() }) }
        val error = assertThrows(CablePackageException::class.java) {
            runBlocking { receiver.openCable(code, listOf(TransferFile(altered.name, altered.path))) }
        }
        assertEquals("The package was altered or created for a different pairing code.", error.message)
        // A new invite replaces the latest cable code, and after that the old code is refused as
        // an argument error.
        receiver.cableInvite()
        assertThrows(IllegalArgumentException::class.java) { runBlocking { receiver.openCable(code, packages) } }
        // A third device with its own fresh code cannot open packages sealed for the receiver's
        // code, and gets the same message.
        val other = QuarilixService(device("other").second)
        val foreign = assertThrows(CablePackageException::class.java) {
            runBlocking { other.openCable(other.cableInvite(), packages.take(1)) }
        }
        assertEquals(error.message, foreign.message)
        // Neither failed open leaves any file under received.
        assertEquals(emptyList<File>(), received(receiver) + received(other))
    }

    @Test fun inviteModeLastInviteAndPairingValueFollowTheCode() {
        val cable = receiver.cableInvite()
        val key = CablePackage.createKey()
        val lan = "OW2L.c0a80105.4040.$key.$key"
        val relayCode = "OW1W.room0123456789abcd.$key.$key"
        assertEquals(cable, pairingValue(" quarilix://pair#$cable "))
        assertEquals(cable, pairingValue("$PAIRING_PREFIX$cable"))
        assertEquals(TransferMode.Cable, receiver.inviteMode("quarilix://pair#$cable"))
        assertEquals(TransferMode.Wireless, receiver.inviteMode(lan))
        // Without a relay origin the relay-form code is refused as expired; the device built with
        // one accepts it as Wireless.
        val expired = assertThrows(IllegalArgumentException::class.java) { receiver.inviteMode(relayCode) }
        assertEquals("This wireless code has expired. Create a new Same Wi-Fi code on the receiver.", expired.message)
        val relay = QuarilixService(device("relay", "https://relay.example").second)
        assertEquals(TransferMode.Wireless, relay.inviteMode(relayCode))
        // An OW1C code that is too short is refused with the paste-the-full-code message.
        assertEquals("Paste the full pairing code from the receiving device.",
            assertThrows(IllegalArgumentException::class.java) { relay.inviteMode("OW1C.short") }.message)
    }
}
