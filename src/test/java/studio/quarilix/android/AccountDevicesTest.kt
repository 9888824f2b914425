/*
 * Drives the device list and unlinking through the account shell, with the account linked by
 * linkedAccount to an owner picked at random for each test instance. Each test first changes what
 * the service holds for that owner, for example by linking another device through linkOtherDevice.
 * It then shows the shell, clicks through the pages and polls with waitUntil until the
 * DeviceAccount's panel or the shown text settles. The last test calls linkedDevices directly to
 * check that an oversized reply is refused.
 */
package studio.quarilix.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// My devices and unlinking, against the device-link stand-in.
@RunWith(RobolectricTestRunner::class)
class AccountDevicesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance for each test, so every test gets its own owner and sees only the
     * devices it linked itself.
     */
    private val owner = UUID.randomUUID().toString()
    private val account = linkedAccount(owner)


    /**
     * This holds once at least one node has exactly this text. The helper is used inside waitUntil
     * because onNodeWithText fails when no node matches, or when more than one does.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun myDevicesListsAndUnlinks() {
        linkOtherDevice("Office Mac", "macos", owner)
        compose.showShell(account)
        compose.click("My devices")
        compose.waitUntil(TIMEOUT) { shown("Office Mac") }
        compose.waitForText("Android · This device")
        // Rows in link order: this device, then the Mac. The confirm button is in the newest window.
        compose.onAllNodesWithText("Unlink")[1].performClick()
        compose.waitForText("Unlink Office Mac?")
        compose.onAllNodesWithText("Unlink").onLast().performClick()
        // Confirming removes the Mac's row, which leaves only this device's row and its Unlink
        // button.
        compose.waitUntil(TIMEOUT) { !shown("Office Mac") }
        // This unlinks this device itself. The first Unlink is the button in its row, and the last
        // is the confirm button of the dialog that click opens.
        compose.onAllNodesWithText("Unlink").onFirst().performClick()
        compose.onAllNodesWithText("Unlink").onLast().performClick()
        compose.waitUntil(TIMEOUT) { account.panel == DevicePanel.Unlinked }
        compose.waitForText("Link this device")
    }

    @Test
    fun unlinkThisDevice() {
        // The secret is read before unlinking so the service can be asked about it afterwards. The
        // !! relies on linkedAccount having stored a link.
        val secret = runBlocking { DeviceLinkStore(app, DeviceLinkEnvironment.Production).read()!!.deviceSecret }
        compose.showShell(account)
        compose.click("Account and plans")
        compose.click("Unlink this device")
        compose.waitUntil(TIMEOUT) { account.panel == DevicePanel.Unlinked }
        compose.waitForText("Link this device")
        // After the unlink, the service must refuse the old secret with DeviceLinkFailure.Ended
        // instead of returning a status.
        assertThrows(DeviceLinkFailure.Ended::class.java) { runBlocking { DeviceLinkApi(DeviceLinkEnvironment.Production).status(secret) } }
    }

    @Test
    fun oversizedResponseIsRefused() {
        // A name of 33 × 1024 = 33,792 characters makes the device list reply too large for
        // linkedDevices, which then throws IOException with the message checked below.
        linkOtherDevice("x".repeat(33 * 1024), "windows", owner)
        val refused = assertThrows(IOException::class.java) { runBlocking { account.linkedDevices() } }
        assertEquals("Quarilix returned an oversized response", refused.message)
    }
}
