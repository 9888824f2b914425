/*
 * Holds the fixtures both page test files share and the tests for Same Wi-Fi mode.
 * RecordingNetwork serves as both transport and discovery: each page action appends a string to
 * calls, and its state flows are set directly by tests to push the page into each state.
 * RecordingPlatform wraps that network with a picker that returns a preset list and a clipboard
 * that records copied text. Tests compose TransferPage, TransferProgressPage or the whole
 * QuarilixApp, click by text, then check the call log, the shared TransferScreenState and the
 * receipts. freshUiDispatcher and closePage bracket every test in both files.
 */
package studio.quarilix

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import android.view.Choreographer
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import studio.quarilix.android.pairingQr
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A Same Wi-Fi transport and discovery that note what the page asks of them. */
internal class RecordingNetwork : LocalNetworkTransfer, NearbyDiscovery {
    /**
     * An ordered log; tests compare it as an exact list or check that one entry is present.
     */
    val calls = mutableListOf<String>()
    /**
     * Filled only by createCode, so any other code, such as one restored from earlier state, reads
     * as not listening.
     */
    val listening = mutableSetOf<String>()
    override val state = MutableStateFlow(NearbyDiscoveryState())
    override val pinPairing = MutableStateFlow<PinPairingState>(PinPairingState.Idle)
    /**
     * Returns a new code and marks it as listening in the same step.
     */
    override suspend fun createCode() = lanCode().also { listening += it }
    override fun isListening(code: String) = code in listening
    /**
     * Logs only the code, so sending two files to one peer leaves two identical entries, and
     * progress is never reported.
     */
    override suspend fun send(code: String, file: TransferFile, progress: (Long) -> Unit) { calls += "send $code" }
    /**
     * Returned for any code; tests replace the list and then bump inboxVersion so the page reads
     * it again.
     */
    var inbox = emptyList<TransferFile>()
    override val inboxVersion = MutableStateFlow(0L)
    override suspend fun received(code: String) = inbox
    override fun hostPinPairing(returnCode: String) { calls += "host" }
    override suspend fun connectPinPeer(peer: NearbyPinPeer, returnCode: String) { calls += "pin ${peer.name}" }
    override fun approvePinPairing() { calls += "approve" }
    override fun submitPairingPin(pin: String) { calls += "submit $pin" }
    override fun cancelPinPairing() { calls += "cancel" }
    override suspend fun connectPeer(code: String, returnCode: String) { calls += "connect $code" }
    override fun start() { calls += "start" }
    /**
     * Stop is not logged, so it never shows up in exact-list checks.
     */
    override fun stop() {}
    override suspend fun requestAccess() { calls += "access" }
    /**
     * Null means no incoming transfer; a value puts the incoming progress view on the page.
     */
    override val incomingWireProgress = MutableStateFlow<IncomingWireProgress?>(null)
    /**
     * Null means no peer is paired; tests set it to decide which cancel the page uses.
     */
    override val pairedCode = MutableStateFlow<String?>(null)
    override fun cancelIncomingTransfer() { calls += "cancel incoming" }
}

/**
 * Compose's main dispatcher keeps the Choreographer of the first test, which Robolectric replaces
 * between tests; pointing it at the current one keeps later tests' frames running. Work handed to it
 * after a test's last idle is run here, since the reset drops the message it posted for that work.
 */
internal fun freshUiDispatcher() {
    // getInstance returns the Choreographer of the current thread, which here is the main looper
    // of the running test.
    val choreographer = Choreographer.getInstance()
    // The dispatcher and the frame clock each hold their own reference, so both fields must be
    // replaced.
    ReflectionHelpers.setField(AndroidUiDispatcher.Main[ContinuationInterceptor], "choreographer", choreographer)
    ReflectionHelpers.setField(AndroidUiDispatcher.Main[MonotonicFrameClock], "choreographer", choreographer)
    // Calling doFrame at the current time drains the dispatcher's queue at once instead of waiting
    // for a frame message that will never arrive.
    ReflectionHelpers.getField<Choreographer.FrameCallback>(AndroidUiDispatcher.Main[ContinuationInterceptor], "dispatchCallback").doFrame(System.nanoTime())
}

/** Ends the page's composition, so its animations stop before the next test. */
internal fun closePage(controller: ActivityController<*>?) {
    // Removing the decor view detaches the composition from the window. runCatching keeps going
    // when there is no activity or the view is already gone.
    controller?.get()?.let { activity -> runCatching { activity.windowManager.removeViewImmediate(activity.window.decorView) } }
    // Compose's main dispatcher must see its queued frames run, or later tests never idle.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // Lifecycle teardown errors are ignored, so they cannot hide the test's own result.
    runCatching { controller?.pause()?.stop()?.destroy() }
}

/**
 * Each call builds a code with keys from CablePackage.createKey and returns its string form, which
 * LocalPairingCode.parse reads back in the receive test.
 */
internal fun lanCode() = LocalPairingCode("c0a84d03", 4000, CablePackage.createKey(), CablePackage.createKey()).toString()

/** An Android-kind platform whose picker hands back [picked] and whose network is [network]. */
internal class RecordingPlatform(val network: RecordingNetwork = RecordingNetwork()) : TransferPlatform {
    override val kind = "android"
    override val cableDirectory: String? = null
    // A temp file is created only to get a unique path, then deleted and made into a directory;
    // this runs once per platform instance.
    override val workDirectory: String = File.createTempFile("work", "").run { delete(); mkdirs(); path }
    override val relayOrigin = ""
    // What selectFiles returns; tests set it before clicking Add files.
    var picked = emptyList<TransferFile>()
    val copied = mutableListOf<String>()
    override suspend fun selectFiles() = picked
    // Reports success without writing anything.
    override suspend fun saveFile(file: TransferFile) = true
    override fun copy(text: String) { copied += text }
    // Both properties return the same network, so transport and discovery calls land in one log.
    override val localNetwork get() = network
    override val nearbyDiscovery get() = network
    // Logged into the network's call list, so its order against cancel incoming can be checked in
    // one list.
    override fun stopLocalReceiving() { network.calls += "stop receiving" }
}

/**
 * Writes "hello " plus the name into a temp file whose name ends with that name; the TransferFile
 * keeps the bare name.
 */
internal fun sourceFile(name: String) =
    TransferFile(name, File.createTempFile("source", name).apply { writeText("hello $name") }.path)

@RunWith(RobolectricTestRunner::class)
class TransferPageWifiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // JUnit makes a new instance for each test, so each test gets its own platform, call log and
    // state.
    private val platform = RecordingPlatform()
    private val network = platform.network
    private val service = QuarilixService(platform)
    // Passed to the page and also read and written by the tests, before and after showing it.
    private val state = TransferScreenState()
    private val receipts = mutableListOf<Receipt>()
    // Compose state, so when a test changes the value the page recomposes without calling show
    // again.
    private val paired = mutableStateOf<String?>(null)
    private val verification = mutableStateOf<ReceiverVerification?>(null)
    private lateinit var activity: ComponentActivity
    private var controller: ActivityController<ComponentActivity>? = null

    @Before
    fun open() = freshUiDispatcher()

    @After
    fun close() = closePage(controller)

    // setup runs the whole lifecycle up to visible; the controller is kept for closePage.
    private fun start() = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.get()

    // The page as QuarilixApp places it: same-Wi-Fi on Android is the reciprocal Connect panel.
    private fun show(reciprocal: Boolean = true) {
        activity = start()
        activity.setContent {
            // The scrolling Column lets performScrollTo reach rows below the visible area.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The two network flows are collected inside the composition, so setting their
                // values in a test redraws the page.
                TransferPage(
                    platform, service, state, rememberCoroutineScope(), ::pairingQr,
                    network.state.collectAsState().value, verification.value, {}, { receipts += it },
                    reciprocal, paired.value, network.pinPairing.collectAsState().value,
                )
            }
        }
    }

    // onNodeWithText needs exactly one match and fails on several, unlike the helper in the Cable
    // test, which takes the first.
    private fun click(text: String) = compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    @Test
    fun nearbyListAsksForAccessAndSelectingADeviceStartsPinPairing() {
        // Needing permission shows the access button before any device list.
        network.state.value = NearbyDiscoveryState(NearbyAvailability.PermissionRequired)
        show()
        compose.onNodeWithText("Select a device to connect and share in both directions.").assertIsDisplayed()
        click("Allow local network access")
        waitFor { "access" in network.calls }
        // The test moves discovery on itself, since requestAccess only logs; WiFiRequired brings
        // up Retry discovery.
        network.state.value = NearbyDiscoveryState(NearbyAvailability.WiFiRequired)
        click("Retry discovery")
        waitFor { "start" in network.calls }
        // Idle with one name and one PIN peer gives a selectable device row.
        network.state.value = NearbyDiscoveryState(
            NearbyAvailability.Idle, listOf("Pixel 9"), listOf(NearbyPinPeer("Pixel 9", "192.168.77.3", 4000)),
        )
        click("Pixel 9")
        compose.onNodeWithText("Select a device").assertIsDisplayed()
        // Connect on the selected peer calls connectPinPeer, logged as "pin Pixel 9".
        click("Connect")
        waitFor { "pin Pixel 9" in network.calls }
        click("Show my code")
        waitFor { "host" in network.calls }
    }

    @Test
    fun pinEntryApprovalAndCancel() {
        // Starting in PIN entry, with two attempts left, hides the nearby list.
        network.pinPairing.value = PinPairingState.EnterPin("Pixel 9", 2)
        show()
        compose.onNodeWithText("Nearby devices").assertDoesNotExist()
        compose.onNodeWithText("2 attempts left").assertIsDisplayed()
        compose.onNodeWithText("Need the other device’s PIN?").assertIsDisplayed()
        // Connect stays disabled until a PIN has been typed.
        compose.onNodeWithText("Connect").assertIsNotEnabled()
        compose.onNodeWithTag("quarilixPairingPin").performTextInput("123456")
        click("Connect")
        // The confirm step is pushed by the test, since submitPairingPin only logs.
        network.pinPairing.value = PinPairingState.Confirm("482913")
        compose.onNodeWithText("482913").assertIsDisplayed()
        click("Connect")
        click("Cancel connection")
        // An exact list, so it also shows that the page made no other logged call, such as start
        // or access, in this state.
        assertEquals(listOf("submit 123456", "approve", "cancel"), network.calls)
    }

    @Test
    fun enteringOrPastingTheOtherDevicesCodeConnects() {
        show()
        click("Enter pairing code")
        // Text that is not a code leaves Connect disabled.
        compose.onNodeWithTag("quarilixSenderCode").performTextInput("not a code")
        compose.onNodeWithText("Connect").assertIsNotEnabled()
        val peer = lanCode()
        // Paste code reads the system clipboard, so the peer's code is placed there first.
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", peer))
        click("Paste code")
        compose.onNodeWithText("Connect").assertIsEnabled().performClick()
        waitFor { "connect $peer" in network.calls }
    }

    @Test
    fun connectedViewSendsSelectedFilesToThePeer() {
        val peer = lanCode()
        // Set before showing, so the page opens straight into the connected view.
        paired.value = peer
        platform.picked = listOf(sourceFile("a.txt"), sourceFile("b.txt"))
        show()
        compose.onNodeWithText("Device connected").assertIsDisplayed()
        // The send button is absent until files are added.
        compose.onNodeWithText("Send files").assertDoesNotExist()
        click("Add files")
        compose.onNodeWithText("2 selected").assertIsDisplayed()
        compose.onNodeWithText("Ready to send").assertIsDisplayed()
        click("Send files")
        // Under the test's dispatcher the send resumes on a worker, and the receipts come last.
        waitFor { state.notice?.message == "Sent to the receiver." && receipts.size == 2 }
        // One send per file, both to the paired code.
        assertEquals(listOf("send $peer", "send $peer"), network.calls)
        assertEquals(listOf("a.txt" to "Sent", "b.txt" to "Sent"), receipts.map { it.name to it.status })
    }

    @Test
    fun startReceivingShowsCodeAndQrAndStoppingReplacesTheCode() {
        // A restored code that no longer listens is replaced at once by "Start receiving".
        val stale = lanCode()
        // A code restored into state that the network never handed out, so isListening is false
        // for it.
        state.keys = mapOf(TransferMode.Wireless to stale)
        show()
        click("Receive")
        compose.onNodeWithText("This code is no longer listening. Create a new code for another transfer.").assertIsDisplayed()
        click("Start receiving")
        waitFor { state.keys[TransferMode.Wireless] != stale }
        // Replacing a code that no longer listens asks for no confirmation.
        compose.onNodeWithText("Stop receiving on this network?").assertDoesNotExist()
        val code = state.keys.getValue(TransferMode.Wireless)
        compose.onNodeWithText("Ready to receive").assertIsDisplayed()
        // The QR stays hidden until Show QR is clicked.
        compose.onNodeWithContentDescription("Pairing QR code").assertDoesNotExist()
        click("Show QR")
        compose.onNodeWithContentDescription("Pairing QR code").assertExists()
        click("Show pairing code")
        // Shown in groups of four characters, as on the Cable page.
        compose.onNodeWithText(code.chunked(4).joinToString(" ")).performScrollTo().assertIsDisplayed()
        click("Copy pairing code")
        compose.onNodeWithText("Pairing code copied. Share it privately with the sender.").performScrollTo().assertIsDisplayed()
        // The copy went through the platform exactly once, with the current code.
        assertEquals(listOf(code), platform.copied)
        // Create a new code first asks for confirmation, and Stop receiving confirms it, which
        // replaces the key.
        click("Create a new code")
        click("Stop receiving")
        waitFor { state.keys[TransferMode.Wireless] != code }
        assertNotEquals(code, state.keys[TransferMode.Wireless])
    }

    @Test
    fun sendWaitsForFilesCodeAndReceiverCheck() {
        // Code and verification are set before showing, so the page starts in the checking state.
        state.senderCode = lanCode()
        verification.value = ReceiverVerification.Checking
        // Without the reciprocal panel the page shows the one-way pairing handoff.
        show(reciprocal = false)
        compose.onNodeWithText("Pairing handoff").assertIsDisplayed()
        compose.onNodeWithText("Checking that the receiver holds this pairing code…").assertIsDisplayed()
        compose.onNodeWithText("Send encrypted files").assertIsNotEnabled()
        state.selectedFiles = listOf(sourceFile("a.txt"))
        // Files alone are not enough while the receiver check is still running.
        compose.onNodeWithText("Send encrypted files").assertIsNotEnabled()
        verification.value = ReceiverVerification.Unavailable
        compose.onNodeWithText("The receiver did not answer the connection check. Keep Receive open or try sending if it uses an older version of Quarilix.").assertIsDisplayed()
        verification.value = ReceiverVerification.Verified
        compose.onNodeWithText("Receiver verified").assertIsDisplayed()
        compose.onNodeWithText("Send encrypted files").assertIsEnabled()
        // Dropping the receiver disables sending again, even though it was verified.
        click("Use a different receiver")
        compose.onNodeWithText("Send encrypted files").assertIsNotEnabled()
    }

    @Test
    fun progressPageCancelsARunningTransferAndReportsADeliveredSend() {
        // Counts calls to the exit callback, so the test can check that Done leaves exactly once.
        var exits = 0
        activity = start()
        // Captured from the composition, so the transfer is started in the same scope the page
        // cancels.
        lateinit var pageScope: CoroutineScope
        activity.setContent {
            pageScope = rememberCoroutineScope()
            // The progress page is composed only while state.progress is non-null.
            state.progress?.let { TransferProgressPage(platform, state, it, pageScope, { exits++ }) }
        }
        val file = sourceFile("a.txt")
        // Started in the page's own scope, as the Transfer page starts its transfers.
        compose.runOnIdle {
            // The block sets sources and progress, then suspends until it is cancelled, so only
            // Cancel transfer can end it.
            state.run(pageScope, "Sending") {
                state.progressSources = listOf(file)
                state.progress = TransferProgress("Sending", listOf(TransferFileProgress(0, "a.txt", "Sending", 40, 100)))
                awaitCancellation()
            }
        }
        compose.onAllNodesWithText("40%").onFirst().assertIsDisplayed()
        click("Cancel transfer")
        // Cancelling clears both the busy label and the progress, which hides the page.
        waitFor { state.busy == null && state.progress == null }
        state.progressSources = listOf(file)
        // A finished progress is set by hand, with every file complete, to reach the delivered
        // view.
        state.progress = TransferProgress("Files sent", listOf(TransferFileProgress(0, "a.txt", "Sent", 100, 100, isComplete = true)))
        compose.onNodeWithText("All files delivered").assertIsDisplayed()
        click("Done")
        // runOnIdle waits until the click's callback has run before the count is read.
        compose.runOnIdle { assertEquals(1, exits) }
        assertEquals(null, state.progress)
    }

    @Test
    fun progressPageOffersTheReceivingSideItsReturns() {
        activity = start()
        activity.setContent {
            // A two-way session offers sending something back on the receiving side.
            state.progress?.let { TransferProgressPage(platform, state, it, rememberCoroutineScope(), twoWaySession = true) }
        }
        state.progress = TransferProgress("Files received", listOf(TransferFileProgress(0, "a.txt", "Received", 100, 100, isComplete = true)))
        compose.onNodeWithText("Open files").assertIsDisplayed()
        // Leaving through this button clears the progress.
        click("Send something back")
        compose.runOnIdle { assertEquals(null, state.progress) }
        // An error notice together with an unfinished receive shows the interrupted view.
        state.notice = TransferNotice("The sender stopped.", error = true)
        state.progress = TransferProgress("Receiving", listOf(TransferFileProgress(0, "a.txt", "Receiving", 40, 100)))
        compose.onNodeWithText("Transfer interrupted").assertIsDisplayed()
        click("Back to transfer")
        compose.runOnIdle { assertEquals(null, state.progress) }
    }

    @Test
    fun incomingFilesTakeThePageUntilStoppedOrCancelled() {
        activity = start()
        activity.setContent { QuarilixApp(platform, pairingQr = ::pairingQr, homeAllowance = {}) }
        click("Connect")
        // 300 of 1200 bytes shows as 25%.
        network.incomingWireProgress.value = IncomingWireProgress(300, 1200)
        compose.onNodeWithText("25%").assertIsDisplayed()
        // No peer is paired yet, so stopping ends local receiving through the platform.
        click("Stop receiving")
        // Once a peer is paired, only its transfer is cancelled.
        network.pairedCode.value = lanCode()
        // With a paired code, cancel reaches only cancelIncomingTransfer.
        click("Cancel transfer")
        // The filter keeps just the receiving and incoming entries, in the order they were logged.
        assertEquals(listOf("stop receiving", "cancel incoming"), network.calls.filter { "receiving" in it || "incoming" in it })
        // Clearing the progress while a peer stays paired returns the page to the connected view.
        network.incomingWireProgress.value = null
        compose.onNodeWithText("Device connected").assertIsDisplayed()
    }

    @Test
    fun arrivingFilesShowAsResultsAndReceipts() {
        activity = start()
        activity.setContent { QuarilixApp(platform, pairingQr = ::pairingQr, homeAllowance = {}) }
        click("Connect")
        click("Receive")
        click("Start receiving")
        // createCode fills listening, so waiting for it means the page has a live code.
        waitFor { network.listening.isNotEmpty() }
        // single fails unless exactly one code was created; its package key is the one the page
        // opens packages with.
        val key = LocalPairingCode.parse(network.listening.single())!!.packageKey
        // Sealed in the platform's work directory with that key, so the page can open it as a
        // delivery for its code.
        network.inbox = listOf(runBlocking { CablePackage.seal(sourceFile("a.txt"), platform.workDirectory, key) })
        // Bumping the version makes the page call received again and find the new package.
        network.inboxVersion.value++
        waitFor { compose.onAllNodesWithText("a.txt").fetchSemanticsNodes().isNotEmpty() }
        // The dock opens again only when the receive ends, which can come after its files show.
        waitFor { compose.onAllNodes(hasText("Activity") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Activity")
        compose.onNodeWithText("Received · Same Wi-Fi").assertIsDisplayed()
    }
}
