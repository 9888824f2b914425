/*
 * Checks the Wi-Fi allowance gate on a linked device account and the rules it depends on. Each
 * test uses a new random owner; the account starts with 500,000,000 bytes and 3 transfers, as the
 * refused-batch test shows. send either runs the delivery block or throws an IOException with a
 * user-facing message, and a JSON journal, holding a transfer id and a SHA-256 fingerprint of the
 * device secret, is settled or dropped before the next send. Separate tests cover the mapping from
 * HTTP status and error code to AllowanceFailure, and refusing a status reply from the wrong
 * environment.
 */
package studio.quarilix.android

import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The Wi-Fi allowance gate (AndroidAllowance.send) against the allowance stand-in.
@RunWith(RobolectricTestRunner::class)
class AccountAllowanceTest {
    /**
     * A random owner for each instance keeps every test's allowance apart.
     */
    private val owner = UUID.randomUUID().toString()

    /**
     * The cast throws unless the state is Available; the pair is remaining bytes to remaining
     * transfers.
     */
    private fun AndroidAllowance.remaining() = (state as AllowanceState.Available).snapshot.let { it.remainingBytes to it.remainingTransfers }

    /**
     * Reads the stored production device secret; !! fails if the device is not linked.
     */
    private fun secret() = runBlocking { DeviceLinkStore(app, DeviceLinkEnvironment.Production).read()!!.deviceSecret }

    private fun writeJournal(transferId: String, secret: String, completed: Boolean) {
        // SHA-256 of the UTF-8 secret as lowercase hex, two digits per byte, 64 characters in all.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(secret.encodeToByteArray()).joinToString("") { "%02x".format(it) }
        journal.writeText("""{"transferId":"$transferId","fingerprint":"$fingerprint","completed":$completed}""")
    }

    @Test
    fun sendWithinAllowanceReservesDeliversAndSettles() = runBlocking {
        val allowance = linkedAccount(owner).allowance
        var delivered = false
        // 100,000,000 bytes fits within the allowance, so the block runs.
        allowance.send(100_000_000) { delivered = true }
        assertTrue(delivered)
        assertFalse(journal.exists())
        allowance.refresh()
        // After refresh, 500,000,000 minus 100,000,000 leaves 400,000,000 bytes, and 3 minus 1
        // leaves 2 transfers.
        assertEquals(400_000_000L to 2, allowance.remaining())
    }

    @Test
    fun batchPastTheAllowanceIsRefusedAndNotSent() = runBlocking {
        val allowance = linkedAccount(owner).allowance
        var delivered = false
        // 600,000,000 is more than the 500,000,000 left, so the send is refused before delivery.
        val refused = assertThrows(IOException::class.java) { runBlocking { allowance.send(600_000_000) { delivered = true } } }
        assertEquals("This batch exceeds your remaining Wi-Fi allowance. Choose smaller files or use Cable.", refused.message)
        assertFalse(delivered)
        // A refusal reserves nothing: both counts are unchanged.
        assertEquals(500_000_000L to 3, allowance.remaining())
    }

    @Test
    fun unlinkedDeviceIsToldToLink() = runBlocking {
        val allowance = DeviceAccount(app, DeviceLinkEnvironment.Production).allowance
        val refused = assertThrows(IOException::class.java) { runBlocking { allowance.send(1) {} } }
        assertEquals("Link this device in Account & plan to send over Wi-Fi.", refused.message)
        // The refusal also leaves the allowance in LinkRequired.
        assertEquals(AllowanceState.LinkRequired, allowance.state)
    }

    @Test
    fun journalledReservationIsSettledBeforeTheNextSend() = runBlocking {
        val allowance = linkedAccount(owner).allowance
        val secret = secret()
        // A send interrupted after delivery: reserved on the service, journalled as completed.
        AllowanceApi(DeviceLinkEnvironment.Production).reserve(secret, "interrupted", 300_000_000)
        writeJournal("interrupted", secret, completed = true)
        // The journalled reservation is settled before this send reserves.
        allowance.send(100_000_000) {}
        assertFalse(journal.exists())
        // The completed reservation counts as used: 500,000,000 minus 300,000,000 minus
        // 100,000,000 leaves 100,000,000 bytes, and 3 minus 2 leaves 1 transfer.
        assertEquals(100_000_000L to 1, allowance.remaining())
        // Settling the same reservation again fails, so it was already closed.
        val again = assertThrows(AllowanceException::class.java) {
            runBlocking { AllowanceApi(DeviceLinkEnvironment.Production).settle(secret, "interrupted", false) }
        }
        assertEquals(AllowanceFailure.ReservationUnavailable, again.failure)
    }

    @Test
    fun journalCases() = runBlocking {
        val allowance = linkedAccount(owner).allowance
        // Written under another secret: dropped, and the send goes ahead.
        writeJournal("other", "another secret", completed = false)
        allowance.send(1) {}
        assertFalse(journal.exists())
        // Unknown to the service after a delivery: dropped, with a note that the files were sent.
        writeJournal("unknown", secret(), completed = true)
        allowance.refresh()
        assertFalse(journal.exists())
        assertEquals("The files were sent. Their allowance confirmation expired.", allowance.settlementMessage)
        // Unreadable: it blocks sending.
        journal.writeText("{")
        val blocked = assertThrows(IOException::class.java) { runBlocking { allowance.send(1) {} } }
        assertEquals("A previous transfer is awaiting confirmation. Check again in Account & plan.", blocked.message)
        assertEquals("Couldn’t read the previous transfer confirmation.", allowance.settlementMessage)
    }

    @Test
    fun allowanceFailureMapping() {
        // The same status maps differently by error code: 401 with allowance_disabled is Disabled,
        // but 401 without a code is LinkRequired.
        assertEquals(AllowanceFailure.Disabled, allowanceFailure(401, "allowance_disabled"))
        assertEquals(AllowanceFailure.LegacyMissing, allowanceFailure(404, "not_found"))
        assertEquals(AllowanceFailure.LegacyMissing, allowanceFailure(405, "method_not_allowed"))
        // 404 counts as LegacyMissing only with not_found; without a code it is Unexpected, and
        // with device_link_unavailable it is LinkRequired.
        assertEquals(AllowanceFailure.Unexpected, allowanceFailure(404, null))
        assertEquals(AllowanceFailure.LinkRequired, allowanceFailure(401, null))
        assertEquals(AllowanceFailure.LinkRequired, allowanceFailure(404, "device_link_unavailable"))
        assertEquals(AllowanceFailure.Limit, allowanceFailure(403, "allowance_exceeded"))
        // All three 409 reservation codes map to one failure.
        listOf("reservation_not_found", "reservation_closed", "reservation_conflict").forEach {
            assertEquals(AllowanceFailure.ReservationUnavailable, allowanceFailure(409, it))
        }
        assertEquals(AllowanceFailure.Unexpected, allowanceFailure(500, "boom"))
    }

    @Test
    fun replyFromAnotherEnvironmentIsRejected() {
        val sandbox = """{"state":"linked","environment":"Sandbox","entitlement":null}"""
        // A reply naming Sandbox is refused by Production but read as linked by Sandbox.
        assertThrows(DeviceLinkFailure.Unavailable::class.java) { DeviceLinkEnvironment.Production.readStatus(sandbox) }
        assertEquals(DeviceLinkState.Linked, DeviceLinkEnvironment.Sandbox.readStatus(sandbox).state)
    }
}
