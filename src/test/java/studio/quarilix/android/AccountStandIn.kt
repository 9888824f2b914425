package studio.quarilix.android

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import studio.quarilix.freshUiDispatcher

// Test side of stubs/servers/AccountServices.java: its test hooks, and devices linked through it.
internal const val TIMEOUT = 30_000L

internal val app: Context get() = ApplicationProvider.getApplicationContext()

internal fun standIn(path: String, body: String): String {
    val connection = URI("https://device-link.example$path").toURL().openConnection() as HttpsURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { it.write(body.encodeToByteArray()) }
    val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
    return stream.use { it.readBytes().decodeToString() }
}

internal fun approve(userCode: String, owner: String) =
    standIn("/test/approve", """{"userCode":"$userCode","account":"$owner"}""")

// Links another device of the owner directly through the service, as its own app would.
internal fun linkOtherDevice(name: String, platform: String, owner: String) {
    val started = standIn("/api/quarilix/device/start", """{"name":"$name","platform":"$platform"}""")
    approve(Regex("\"userCode\":\"([^\"]+)\"").find(started)!!.groupValues[1], owner)
}

internal val DeviceAccount.userCode get() = (panel as DevicePanel.Pending).userCode

// A DeviceAccount of this app whose device the stand-in has linked to the owner's account.
internal fun linkedAccount(owner: String): DeviceAccount = DeviceAccount(app, DeviceLinkEnvironment.Production).also {
    runBlocking {
        it.start()
        approve(it.userCode, owner)
        it.refresh()
    }
}

internal val journal get() = File(app.noBackupFilesDir, "quarilix.allowance.Production.json")

// Shows the account shell's settings slot (and link prompt) as the app does, in the foreground.
internal fun ComposeTestRule.showShell(account: DeviceAccount) {
    freshUiDispatcher()
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    ActivityScenario.launch(ComponentActivity::class.java).onActivity {
        it.setContent {
            AndroidAccountShell(account, true, false, false, false) { settings, _, _, _, linkPrompt, _ ->
                Column(Modifier.verticalScroll(rememberScrollState())) { linkPrompt(); settings() }
            }
        }
    }
    // The shell's first refresh has started once the content has composed.
    waitForIdle()
    waitUntil(TIMEOUT) { !account.working && (account.panel != DevicePanel.Initial || account.issue != null) }
}

internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(TIMEOUT) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

// Clicks the node with this text once it shows (a page opens in its own dialog window), scrolled
// into view where it sits in a scrolling column.
internal fun ComposeTestRule.click(text: String) = waitForText(text).let {
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}
