/*
 * Launches MainActivity with Robolectric ActivityControllers and checks the first-run welcome, the
 * dock pages, incoming shares and links, and the scanner result path. launch tears down the
 * previous controller before building the next one. Whether the welcome was seen is read from and
 * written to the "quarilix-onboarding" shared preferences. Shares are built from content URIs
 * registered with the shadow content resolver. settle runs the main looper so the share intake
 * finishes before any check. Pairing uses cableCode, built from a fresh CablePackage key, and
 * checks it reaches the node tagged quarilixSenderCode.
 */
package studio.quarilix.android

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import studio.quarilix.CablePackage
import studio.quarilix.PAIRING_PREFIX
import studio.quarilix.freshUiDispatcher

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val onboarding = app.getSharedPreferences("quarilix-onboarding", Context.MODE_PRIVATE)
    /**
     * Each test instance gets a new key, so every test pairs with its own code.
     */
    private val cableCode = "OW1C.${CablePackage.createKey()}"

    /**
     * The controller of the activity now on screen, or null before a test's first launch.
     */
    private var current: ActivityController<MainActivity>? = null

    /**
     * Gives each test a fresh UI dispatcher before anything launches.
     */
    @Before
    fun open() = freshUiDispatcher()

    /** Starts MainActivity as the host does, closing the one before so only one is on screen. */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        // On a test's first launch current is null, so the whole chain is null and the elvis runs
        // startResources. On later launches destroy returns the old controller, so startResources
        // is skipped.
        current?.pause()?.stop()?.destroy() ?: startResources()
        // setup takes the new activity through create, start and resume, so its content is
        // composed before the test continues.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { current = it }
    }

    private fun welcomeSeen() = onboarding.getBoolean("welcomeSeen", false)

    private fun markWelcomeSeen() = onboarding.edit().putBoolean("welcomeSeen", true).commit()

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    /** A share of readable content URIs, as a source app hands it over. */
    private fun share(action: String, stream: List<String>, clip: List<String> = emptyList()): Intent {
        // distinct registers a URI only once when it appears in both stream and clip. Each URI
        // reads back as "data of" followed by the URI.
        val uris = (stream + clip).distinct().map { Uri.parse("content://source.example/$it") }
        uris.forEach { shadowOf(app.contentResolver).registerInputStream(it, "data of $it".byteInputStream()) }
        val streamUris = stream.map { Uri.parse("content://source.example/$it") }
        return Intent(action).apply {
            // ACTION_SEND carries one stream, so single() fails unless exactly one is given. Other
            // actions get a list.
            if (action == Intent.ACTION_SEND) putExtra(Intent.EXTRA_STREAM, streamUris.single())
            else putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(streamUris))
            if (clip.isNotEmpty()) {
                // The first clip URI starts a ClipData with an empty label, and each remaining
                // clip URI is added as its own item.
                clipData = ClipData.newRawUri("", Uri.parse("content://source.example/${clip[0]}")).apply {
                    clip.drop(1).forEach { addItem(ClipData.Item(Uri.parse("content://source.example/$it"))) }
                }
            }
        }
    }

    /** Lets the share intake's coroutine finish. */
    private fun settle() {
        // Twenty rounds of a 50 ms real sleep, about one second in all. Each round lets work on
        // other threads move on, and idle() runs what they have posted to the main looper.
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        compose.waitForIdle()
    }

    private fun assertHome() = compose.onNodeWithText("Recent activity").assertExists()

    @Test fun firstLaunchShowsTheWelcomeAndContinueRecordsIt() {
        launch()
        compose.onNodeWithText("Welcome").assertExists()
        compose.onNodeWithText("Continue").performClick()
        // Continue both records that the welcome was seen and shows home.
        assertTrue(welcomeSeen())
        assertHome()
    }

    @Test fun welcomeBackClosesTheApp() {
        val activity = launch().get()
        compose.onNodeWithContentDescription("Back").performClick()
        // Back on the welcome finishes the activity without recording anything.
        assertTrue(activity.isFinishing)
        assertFalse(welcomeSeen())
    }

    @Test fun laterLaunchGoesStraightToTheApp() {
        markWelcomeSeen()
        launch()
        compose.onNodeWithText("Welcome").assertDoesNotExist()
        assertHome()
    }

    @Test fun incomingShareOrLinkSkipsTheWelcomeWithoutRecordingIt() {
        // Both a pairing link and a share skip the welcome. welcomeSeen stays false, so the
        // welcome still counts as unseen for a later plain launch.
        for (intent in listOf(view("quarilix://pair#$cableCode"), share(Intent.ACTION_SEND, listOf("a")))) {
            launch(intent)
            settle()
            compose.onNodeWithText("Welcome").assertDoesNotExist()
            assertFalse(welcomeSeen())
        }
    }

    @Test fun appOpensOnHomeWithTheAccountShell() {
        markWelcomeSeen()
        launch()
        assertHome()
        compose.onNodeWithText("TRANSFER ALLOWANCE").assertExists()
    }

    @Test fun everyDockPageOpens() {
        markWelcomeSeen()
        launch()
        compose.onNodeWithText("Activity").performClick()
        compose.onNodeWithText("Transfer history").assertExists()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Help and privacy").assertExists()
        compose.onNodeWithText("Home").performClick()
        assertHome()
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Scan receiver QR").assertExists()
    }

    @Test fun sharedFilesOpenTheTransferPageReady() {
        // In both intents the stream and the clip together name two distinct files, a and b. The
        // page must list exactly two.
        for (intent in listOf(
            share(Intent.ACTION_SEND, listOf("a"), clip = listOf("a", "b")),
            share(Intent.ACTION_SEND_MULTIPLE, listOf("a", "b"), clip = listOf("b")),
        )) {
            launch(intent)
            settle()
            compose.onNodeWithText("Files ready. Connect the other device to send them.").assertExists()
            compose.onNodeWithText("File 2").assertExists()
            compose.onNodeWithText("File 3").assertDoesNotExist()
        }
    }

    @Test fun unreadableShareShowsItsMessage() {
        // A send with no stream at all gets the message asking for files.
        launch(Intent(Intent.ACTION_SEND))
        settle()
        compose.onNodeWithText("Share one or more files or photos to Quarilix.").assertExists()
        // A file: URI that was never registered with the content resolver gets the could-not-read
        // message instead.
        launch(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///etc/hosts")))
        settle()
        compose.onNodeWithText("Couldn’t read the shared files. Choose them again in the source app.").assertExists()
    }

    @Test fun pairingLinkReachesTheTransferPageAndOtherLinksAreIgnored() {
        markWelcomeSeen()
        launch(view("https://example.org/#pair=$cableCode"))
        assertHome()
        launch(view("quarilix://pair#$cableCode"))
        compose.onNodeWithTag("quarilixSenderCode").assert(hasText(cableCode))
    }

    @Test fun scannedPairingQrReachesTheTransferPage() {
        markWelcomeSeen()
        val activity = launch().get()
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Scan receiver QR").performScrollTo().performClick()
        // This catches the scanner launch without running it, so the test can feed back a result
        // itself.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PairingScannerActivity::class.java.name, scan.intent.component?.className)
        // The scanner's result is PAIRING_PREFIX followed by the code, the same form that
        // scanningThePairingQrReturnsItsLink expects from PairingScannerActivity.
        val result = Intent().putExtra(PairingScannerActivity.PAIRING_RESULT, "$PAIRING_PREFIX$cableCode")
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result)
        compose.onNodeWithTag("quarilixSenderCode").assert(hasText(cableCode))
    }

    @Test fun externalTransferFlowSurvivesRecreation() {
        val controller = launch(share(Intent.ACTION_SEND, listOf("a")))
        settle()
        // After recreation the welcome stays hidden even though welcomeSeen was never set, so the
        // external flow carries over.
        controller.recreate()
        compose.onNodeWithText("Welcome").assertDoesNotExist()
    }

    @Test fun newIntentHandlesASecondShare() {
        markWelcomeSeen()
        val controller = launch(share(Intent.ACTION_SEND, listOf("a")))
        settle()
        // The second share reaches the same activity through onNewIntent. Its three files b, c and
        // d must replace the list, so File 3 appears.
        controller.newIntent(share(Intent.ACTION_SEND_MULTIPLE, listOf("b", "c", "d")))
        settle()
        compose.onNodeWithText("File 3").assertExists()
    }
}
