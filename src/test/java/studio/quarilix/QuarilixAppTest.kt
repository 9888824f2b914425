/*
 * Robolectric UI tests that host the QuarilixApp composable in a bare ComponentActivity and drive
 * it through the Compose test rule. launch builds the activity, makes the AndroidTransferPlatform
 * from it and sets content whose slots are plain Text labels, so a test can find each slot by its
 * text. The app's two inputs are snapshot states that tests assign to. Every callback the app
 * makes is appended to handled, so a test can check which callbacks fired and in what order. back
 * goes through the activity's back dispatcher, and openedUri reads the VIEW intent the app last
 * started.
 */
package studio.quarilix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test composes against a screen 420dp wide and 1800dp high, set by the resource qualifiers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1800dp")
class QuarilixAppTest {
    /**
     * The empty rule owns no activity: each test builds its own and sets content on it, and the
     * rule's finders search whatever that activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Read inside setContent, so assigning it from a test recomposes the app with the new intake;
     * onFilesHandled sets it back to null.
     */
    private val incomingFiles = mutableStateOf<SharedFileIntake?>(null)
    /**
     * Same pattern for pairing text: tests write it, and onPairHandled clears it after the app
     * consumes it.
     */
    private val incomingPair = mutableStateOf<String?>(null)
    /**
     * Callback log in call order. Tests compare it as a whole list, so every repeated call counts.
     */
    private val handled = mutableListOf<String>()
    /**
     * Set by launch, or directly by the welcome test.
     */
    private lateinit var activity: ComponentActivity
    /**
     * Set only by launch, so a test that does not call launch must not read it.
     */
    private lateinit var platform: AndroidTransferPlatform

    // Builds the app as MainActivity does: the platform is made while the activity is created.
    private fun launch() {
        freshUiDispatcher()
        // Only create() runs here. The platform and the content are attached before start and
        // resume, in the order the comment above gives.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        activity = controller.get()
        platform = AndroidTransferPlatform(activity, "")
        // The lambda reads both state values, so a later assignment to either one triggers
        // recomposition. backNavigation wires the app's back requests into BackHandler, which is
        // what back() reaches through the dispatcher.
        activity.setContent {
            QuarilixApp(
                platform = platform,
                incomingPair = incomingPair.value,
                incomingFiles = incomingFiles.value,
                onFilesHandled = { handled += "files"; incomingFiles.value = null },
                onPairHandled = { handled += "pair"; incomingPair.value = null },
                settingsAccessory = { Text("Account slot") },
                settingsFooter = { Text("Hosted footer") },
                homeFooter = { Text("Home banner") },
                onPassivePageSelected = { handled += "passive" },
                homeAllowance = { Text("Allowance card") },
                backNavigation = { enabled, onBack -> BackHandler(enabled, onBack) },
            )
        }
        // Moves the activity to resumed and visible, so its content is laid out and nodes can pass
        // assertIsDisplayed.
        controller.start().resume().visible()
    }

    private fun back() {
        // Takes the same path as a system back press. waitForIdle lets the resulting recomposition
        // finish before the next assertion.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    private fun openedUri(): String? {
        compose.waitForIdle()
        // Each call removes one started intent from the shadow's queue. The result is null when
        // nothing was started or when the intent is not a VIEW, and that null makes the caller's
        // assertEquals fail.
        return shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
    }

    @Test
    fun dockSwitchesPagesAndBackReturnsHome() {
        launch()
        compose.onNodeWithText("Allowance card").assertIsDisplayed()
        compose.onNodeWithText("Home banner").assertIsDisplayed()
        compose.onNodeWithText("Activity").performClick()
        compose.onNodeWithText("Transfer history").assertIsDisplayed()
        compose.onNodeWithText("No transfers here yet").assertIsDisplayed()
        // More than one node shows the text Settings, and the test clicks the first match.
        compose.onAllNodesWithText("Settings").onFirst().performClick()
        compose.onNodeWithText("Help and privacy").assertIsDisplayed()
        back()
        compose.onNodeWithText("Connect to another device").assertIsDisplayed()
        // One onPassivePageSelected call is expected for each of the three page changes: to
        // Activity, to Settings and back home.
        assertEquals(listOf("passive", "passive", "passive"), handled)
    }

    @Test
    fun homeOpensTransferActivityAndDownloadLink() {
        launch()
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Select a device to connect and share in both directions.").assertIsDisplayed()
        back()
        // The empty-history entry on home opens the same Transfer history page that the dock does.
        compose.onNodeWithText("No transfers yet").performClick()
        compose.onNodeWithText("Transfer history").assertIsDisplayed()
        back()
        compose.onNodeWithText("Get Quarilix for another device").performClick()
        assertEquals("https://downloads.example/quarilix/", openedUri())
    }

    @Test
    fun settingsShowsAccessoryHelpAboutAndLinks() {
        launch()
        compose.onAllNodesWithText("Settings").onFirst().performClick()
        compose.onNodeWithText("Account slot").assertIsDisplayed()
        compose.onNodeWithText("Hosted footer").assertIsDisplayed()
        // Each link click starts one VIEW intent, and openedUri takes exactly that one, so the
        // checks that follow read fresh intents.
        compose.onNodeWithText("Download Quarilix").performClick()
        assertEquals("https://downloads.example/quarilix/", openedUri())
        compose.onNodeWithText("Help and privacy").performClick()
        compose.onNodeWithText("Wireless transfers").assertIsDisplayed()
        compose.onNodeWithText("Privacy policy").performClick()
        assertEquals("https://downloads.example/quarilix/privacy/", openedUri())
        compose.onNodeWithText("About Quarilix").performClick()
        // Once About is open, Privacy policy appears more than once. The last match must open the
        // same privacy link.
        compose.onAllNodesWithText("Privacy policy").onLast().performClick()
        assertEquals("https://downloads.example/quarilix/privacy/", openedUri())
    }

    @Test
    fun sharedFilesOpenTransferWithNotice() {
        launch()
        // The Preparing state shows its notice but calls no callback, as the assertion below
        // checks.
        incomingFiles.value = SharedFileIntake.Preparing
        compose.onNodeWithText("Preparing the files shared with Quarilix…").assertIsDisplayed()
        assertEquals(emptyList<String>(), handled)
        // Ready and then Failed are each reported through onFilesHandled, which adds "files" and
        // resets the state to null. Each notice stays on screen after that reset.
        incomingFiles.value = SharedFileIntake.Ready(listOf(TransferFile("photo.jpg", activity.filesDir.resolve("photo.jpg").path)))
        compose.onNodeWithText("Files ready. Connect the other device to send them.").assertIsDisplayed()
        incomingFiles.value = SharedFileIntake.Failed("Some shared files are unavailable.")
        compose.onNodeWithText("Some shared files are unavailable.").assertIsDisplayed()
        assertEquals(listOf("files", "files"), handled)
    }

    @Test
    fun cablePairingLinkFillsCodeAndBusyDisablesDock() {
        launch()
        // Text that is not a pairing code is still handed back through onPairHandled, and home
        // stays on screen.
        incomingPair.value = "not a pairing code"
        compose.waitForIdle()
        compose.onNodeWithText("Connect to another device").assertIsDisplayed()
        // A second service on the same platform mints a valid cable invite. Fed in as incoming
        // pairing text, it shows up filled in on screen.
        val code = QuarilixService(platform, null).cableInvite()
        incomingPair.value = code
        compose.onNodeWithText(code).assertIsDisplayed()
        // Both the invalid text and the real code were reported once each.
        assertEquals(listOf("pair", "pair"), handled)
        // The file picker keeps the transfer busy until it answers; the dock waits for it.
        compose.onNodeWithText("Choose files").performClick()
        compose.onNodeWithText("Activity").assertIsNotEnabled()
        // The picker was started for a result. Answering it with RESULT_CANCELED ends the busy
        // state, so the Activity entry in the dock is enabled again.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("Activity").performClick()
        compose.onNodeWithText("Transfer history").assertIsDisplayed()
    }

    @Test
    fun activityListsPreparedPackagesUnderSent() {
        launch()
        // The invite comes from a service built over device("cable-receiver").second, not over
        // this test's platform.
        incomingPair.value = QuarilixService(device("cable-receiver").second, null).cableInvite()
        compose.onNodeWithText("Choose files").performClick()
        val file = activity.filesDir.resolve("notes.txt").apply { writeText("hello") }
        // A real 5-byte file is returned as the picker's result through a file Uri. The wait below
        // polls up to 10 seconds for its list entry.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("File 1", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo brings the button into view before the click.
        compose.onNodeWithText("Prepare encrypted packages").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Transfer complete").fetchSemanticsNodes().isNotEmpty() }
        // The dock opens again only when the transfer ends, which can come after its progress shows
        // complete.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Activity") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Activity").performClick()
        // The finished cable package is listed under Sent and not under Received. Switching tabs
        // both ways checks that filter.
        compose.onNodeWithText("Prepared · Cable").assertIsDisplayed()
        compose.onNodeWithText("Received").performClick()
        compose.onNodeWithText("No transfers here yet").assertIsDisplayed()
        compose.onNodeWithText("Sent").performClick()
        compose.onNodeWithText("Prepared · Cable").assertIsDisplayed()
    }

    @Test
    fun welcomeShowsItsArtAndContinues() {
        // Robolectric creates no provider from the manifest; this one hands the resources their context.
        Robolectric.setupContentProvider(AndroidContextProvider::class.java)
        // launch is not used here: the welcome screen is set directly, so platform stays unset in
        // this test.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        activity = controller.get()
        activity.setContent { QuarilixWelcome(onBack = { handled += "back" }, onContinue = { handled += "continue" }) }
        controller.start().resume().visible()
        compose.onNodeWithTag("omnishareDeviceIllustration").assertIsDisplayed()
        compose.onNodeWithText("Get Quarilix for your other devices").performClick()
        assertEquals("https://downloads.example/quarilix/", openedUri())
        // Skip for now and Continue each call onContinue, and the Back icon, found by its content
        // description, calls onBack, giving the list asserted below.
        compose.onNodeWithText("Skip for now").performClick()
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(listOf("continue", "continue", "back"), handled)
    }

    @Test
    fun sameWifiPairingLinkConnectsInsteadOfFilling() {
        launch()
        // A same-Wi-Fi pairing code with port 4000 and two freshly created keys, in its text form.
        incomingPair.value = LocalPairingCode("c0a84d03", 4000, CablePackage.createKey(), CablePackage.createKey()).toString()
        // Without a Wi-Fi network the connection fails: its notice joins the radar's own hint.
        val hint = "Connect both devices to the same Wi-Fi network, then try again."
        // Polls for up to 10 seconds until exactly two nodes show the hint.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(hint).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Select a device to connect and share in both directions.").assertIsDisplayed()
        // The code was consumed once, so onPairHandled fired once.
        assertEquals(listOf("pair"), handled)
    }
}
