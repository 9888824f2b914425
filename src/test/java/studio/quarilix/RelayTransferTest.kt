/*
 * Tests that drive the Wi-Fi relay path end to end against the relay at the origin given by the
 * quarilix.relayOrigin system property. Each phone() call builds a new Phone activity with its own
 * no-backup folder and wraps an AndroidTransferPlatform for it in a QuarilixService, so a receiver
 * and a sender never share records. The cases cover a full send and receive followed by a repeat
 * receive, resuming a send cut off mid-upload, joining with a wrong key, and a direct
 * WirelessRelay download whose returned range does not match the one asked for.
 */
package studio.quarilix

import androidx.activity.ComponentActivity
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toPath
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Wi-Fi relay transfers against stubs/servers/RelayServer.java (started by scripts/stand-ins.sh). */
@RunWith(RobolectricTestRunner::class)
class RelayTransferTest {
    /**
     * A fresh folder for each test, holding source files and download targets; JUnit deletes it
     * afterwards.
     */
    @get:Rule val temp = TemporaryFolder()
    /**
     * Read when the test class is constructed, so every test fails at once with this message when
     * the property is missing.
     */
    private val origin = checkNotNull(System.getProperty("quarilix.relayOrigin")) { "Run through scripts/jvm/bin/java" }

    /** A phone with its own storage, so that receiver and sender don't share their pairing records. */
    class Phone : ComponentActivity() {
        /**
         * The subfolder is named from the activity's identity hash, so each instance keeps its
         * records apart from the others.
         */
        override fun getNoBackupFilesDir() = File(super.getNoBackupFilesDir(), "phone-${System.identityHashCode(this)}")
    }

    /**
     * Each call builds and creates a new activity, so two calls give two devices.
     */
    private fun phone() =
        QuarilixService(AndroidTransferPlatform(Robolectric.buildActivity(Phone::class.java).create().get(), origin))

    /**
     * Writes the bytes into a new file with the given name. TemporaryFolder.newFile throws if that
     * name is already used in the same test.
     */
    private fun file(name: String, bytes: ByteArray) = TransferFile(name, temp.newFile(name).apply { writeBytes(bytes) }.path)

    // More than one 4 MiB relay part, so the upload and the download go in two chunks.
    private val photo = ByteArray(5_000_000) { (it * 31 + it / 7).toByte() }

    @Test fun sendsToARelayCodeAndReceivesTheOriginalsOnce() = runBlocking {
        val receiver = phone()
        val code = receiver.wirelessInvite()
        // Four dot-separated parts: the fixed OW1W prefix, 16 to 64 URL-safe characters, then two
        // parts of 43. The code text is passed as the assertion message.
        assertTrue(code, Regex("OW1W\\.[A-Za-z0-9_-]{16,64}\\.[A-Za-z0-9_-]{43}\\.[A-Za-z0-9_-]{43}").matches(code))
        val files = listOf(file("photo.jpg", photo), file("note.txt", "hello".toByteArray()))
        // A fresh phone sends both files, and the empty list returned means nothing is left over.
        assertEquals(emptyList<TransferFile>(), phone().send(code, files))
        val received = receiver.receiveWireless(code)
        assertEquals(listOf("photo.jpg", "note.txt"), received.map { it.name })
        assertArrayEquals(photo, File(received[0].path).readBytes())
        assertEquals("hello", File(received[1].path).readText())
        val steps = mutableListOf<String>()
        // A second receive with the same code returns the same files and makes no Downloading
        // report, so nothing is fetched again.
        assertEquals(received, receiver.receiveWireless(code, progress = { steps += it }))
        assertFalse(steps.toString(), steps.any { it.startsWith("Downloading") })
        // The receiver sending to its own code is refused with IllegalArgumentException.
        val own = assertThrows(IllegalArgumentException::class.java) { runBlocking { receiver.send(code, files) } }
        assertEquals("Enter this pairing code on the other device.", own.message)
    }

    @Test fun aCutOffSendResumesFromWhatTheRelayHolds() = runBlocking {
        val receiver = phone()
        val sender = phone()
        val code = receiver.wirelessInvite()
        val files = listOf(file("photo.jpg", photo))
        var cutAt: String? = null
        assertThrows(IOException::class.java) {
            runBlocking {
                sender.send(code, files, progress = {
                    if (it.startsWith("Sending") && !it.endsWith(" 0%")) {
                        cutAt = it
                        throw IOException("Connection lost")
                    }
                })
            }
        }
        val steps = mutableListOf<String>()
        // The same sender retries the same file with the same code, collecting only its Sending
        // reports.
        sender.send(code, files, progress = { if (it.startsWith("Sending")) steps += it })
        // The retry does not start over: its first report is where the cut-off send stopped.
        assertEquals(listOf(checkNotNull(cutAt), "Sending file 1 of 1 · 100%"), steps)
        // The receiver gets a single file with all 5,000,000 original bytes.
        assertArrayEquals(photo, File(receiver.receiveWireless(code).single().path).readBytes())
    }

    @Test fun aWrongJoinCodeShowsTheRelaysMessage() = runBlocking {
        val parts = phone().wirelessInvite().split('.')
        // Keeps the first, second and fourth parts of a real invite but puts a new key in the
        // third, so the join is rejected with the relay's message.
        val wrong = "OW1W.${parts[1]}.${CablePackage.createKey()}.${parts[3]}"
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { phone().send(wrong, listOf(file("note.txt", "hello".toByteArray()))) }
        }
        assertEquals("This pairing code is not valid. Check it on the receiver.", error.message)
    }

    @Test fun aPartOtherThanTheRequestedRangeIsRefused() = runBlocking {
        val relay = WirelessRelay(origin)
        // Uses WirelessRelay directly: creates a room from one install, joins it from a second
        // install, uploads 10 bytes and reads the stored entry back from the inbox.
        val room = relay.create(relay.install(), "android")
        val sender = relay.join(relay.install(), room.id, room.code, "android")
        relay.upload(room.id, sender, file("note.bin", ByteArray(10) { it.toByte() })) {}
        val stored = relay.inbox(room.id, room.access).single()
        // Asked for bytes 0-10 of an 11-byte file, the relay answers the 10 bytes it holds (bytes 0-9/10).
        val target = File(temp.root, "part.quarilix")
        val error = assertThrows(IllegalStateException::class.java) {
            // copy(size = 11) makes the download expect one more byte than the relay holds. The
            // call fails with IllegalStateException, and no target file is left behind.
            runBlocking { relay.download(room.id, room.access, stored.copy(size = 11), target.path.toPath()) {} }
        }
        assertEquals("The relay returned the wrong part of this file. Retry to resume.", error.message)
        assertFalse(target.exists())
    }
}
