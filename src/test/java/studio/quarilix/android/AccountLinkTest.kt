/*
 * Covers linking this device from the Account page: starting a link, approving its user code,
 * cancelling, and an expiry the app finds by polling. Each test starts from an unlinked
 * DeviceAccount and goes through startLinking. It then checks the panel, the text on screen and
 * what DeviceLinkStore holds in app storage. Approval and expiry are done on the service through
 * standIn, outside the UI, so the app learns of them only through Check approval or its poll.
 */
package studio.quarilix.android

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Linking this device from the Account page, against the device-link stand-in.
@RunWith(RobolectricTestRunner::class)
class AccountLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val owner = UUID.randomUUID().toString()
    private val account = DeviceAccount(app, DeviceLinkEnvironment.Production)


    /**
     * This waits for the Pending panel because the userCode extension casts the panel to Pending.
     * Reading the code any earlier would throw ClassCastException.
     */
    private fun startLinking() {
        compose.showShell(account)
        compose.click("Account and plans")
        compose.click("Link this device")
        compose.waitUntil(TIMEOUT) { account.panel is DevicePanel.Pending }
    }

    /**
     * A fresh DeviceLinkStore reads the link file the same way the app does, and null means no
     * link is stored.
     */
    private fun stored() = runBlocking { DeviceLinkStore(app, DeviceLinkEnvironment.Production).read() }

    @Test
    fun linkThisDevice() {
        startLinking()
        val code = account.userCode
        // The code is looked up by content description, which carries the code itself.
        compose.onNodeWithContentDescription("Linking code: $code").assertExists()
        compose.onNodeWithText("Expires at", substring = true).assertExists()
        compose.click("Copy linking code")
        // Copying must put exactly the user code into the first item of the clipboard.
        assertEquals(code, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        approve(code, owner)
        compose.click("Check approval")
        compose.waitUntil(TIMEOUT) { account.panel is DevicePanel.Linked }
        compose.waitForText("Unlink this device")
        // Once the link is approved, the stored link keeps no user code.
        assertNull(stored()!!.userCode)
    }

    @Test
    fun cancelLinking() {
        startLinking()
        compose.click("Cancel linking")
        compose.waitUntil(TIMEOUT) { account.panel == DevicePanel.Unlinked }
        compose.waitForText("Link this device")
        // Cancelling removes the stored link completely, not just its code.
        assertNull(stored())
    }

    @Test
    fun expiredLinkIsDroppedByThePoll() {
        startLinking()
        // This marks the pending user code as expired on the service only, so the app does not
        // know yet.
        standIn("/test/expire", """{"userCode":"${account.userCode}"}""")
        // Moving the test clock forward 6,000 ms lets the poll that watches a pending link run and
        // find the expiry.
        compose.mainClock.advanceTimeBy(6_000)
        compose.waitUntil(TIMEOUT) { account.panel == DevicePanel.Unlinked }
        compose.waitForText("This link expired or was removed. Link this device again.")
        assertNull(stored())
    }
}
