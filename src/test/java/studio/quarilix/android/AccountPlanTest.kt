/*
 * Checks how the plan and the remaining allowance appear in the shell and on the Account page, and
 * how the shell recovers after a failed check. The first test spends part of the allowance through
 * the account's own allowance object. It then refreshes from the Account page and expects the
 * lower figures. The second test starts with an unparsable link file, links a device with the
 * service by hand, writes that device's secret into the file, and uses Retry.
 */
package studio.quarilix.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Plan and allowance, as the shell and the Account page show them from the allowance stand-in.
@RunWith(RobolectricTestRunner::class)
class AccountPlanTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val owner = UUID.randomUUID().toString()


    @Test
    fun refreshPlanAndAllowance() {
        val account = linkedAccount(owner)
        compose.showShell(account)
        // The shell's first refresh shows the starting allowance of a new linked account.
        compose.waitForText("3 Wi-Fi transfers available")
        compose.onNodeWithText("500 MB").assertExists()
        compose.onNodeWithText("Free  ›").assertExists()
        // Another send of this device's account spends part of the allowance.
        runBlocking { account.allowance.send(100_000_000) {} }
        compose.click("Account and plans")
        compose.click("Refresh plan")
        // Sending 100,000,000 bytes takes the figure from 500 MB to 400 MB and the count from 3 to
        // 2.
        compose.waitForText("2 Wi-Fi transfers available")
        // onAllNodesWithText with onFirst passes whether the figure shows on one node or on
        // several. onNodeWithText would fail if there were several.
        compose.onAllNodesWithText("400 MB").onFirst().assertExists()
        compose.click("Compare plans")
        compose.onNodeWithText("5 GB of wireless transfers each day").assertExists()
        compose.click("Purchases open on iPhone")
        compose.onNodeWithText("Your account").assertExists()
    }

    @Test
    fun retryAfterAFailure() {
        // This device's link can't be read, so the allowance can't be checked.
        val link = File(app.noBackupFilesDir, "quarilix.device-link.Production.json")
        // A lone "{" is not valid JSON, so reading the link fails and the shell shows "Allowance
        // unavailable".
        link.writeText("{")
        val account = DeviceAccount(app, DeviceLinkEnvironment.Production)
        compose.showShell(account)
        compose.waitForText("Allowance unavailable")
        // This starts a link on the service directly. Its JSON reply holds both the userCode and
        // the deviceSecret, and each is taken out with its own regex.
        val started = standIn("/api/quarilix/device/start", """{"name":"Pixel","platform":"android"}""")
        approve(Regex("\"userCode\":\"([^\"]+)\"").find(started)!!.groupValues[1], owner)
        // The link file is replaced with a minimal one that holds only the approved secret, so
        // Retry reads a link that works.
        link.writeText("""{"deviceSecret":"${Regex("\"deviceSecret\":\"([^\"]+)\"").find(started)!!.groupValues[1]}"}""")
        compose.click("Retry")
        compose.waitForText("3 Wi-Fi transfers available")
    }
}
