/*
 * Drives the Transfer page in Cable mode through a real Device activity and
 * AndroidTransferPlatform, and answers the system pickers and save dialogs from the test side.
 * Each test launches the activity, moves to Connect then Cable, clicks through the page by visible
 * text and waits for the texts that mark each step. Files the page reads or writes live in a
 * per-instance temp folder and are reached through content URIs whose streams open those files.
 * The pairing code or the packages for the other side come from a separate QuarilixService, so the
 * page only ever plays one role. The shared dispatcher reset runs before each test and page
 * teardown after it.
 */
package studio.quarilix

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsNodeInteraction
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import studio.quarilix.android.pairingQr
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Cable mode on the Transfer page of QuarilixApp, with the Android platform and its pickers. */
@RunWith(RobolectricTestRunner::class)
class TransferPageCableTest {
    /**
     * An empty rule, because the activity comes from a Robolectric controller and its content is
     * set in launch rather than by the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The nanoTime suffix gives each test instance its own folder, so picks and saves from
     * different tests never share files.
     */
    private val folder = File(System.getProperty("java.io.tmpdir"), "cable-${System.nanoTime()}").apply { mkdirs() }
    /**
     * Set only by launch, so any helper that reads it must run after launch.
     */
    private lateinit var activity: Device
    /**
     * Nullable so closePage can still run when a test fails before launch.
     */
    private var controller: ActivityController<Device>? = null

    @Before
    fun open() = freshUiDispatcher()

    @After
    fun close() = closePage(controller)

    init {
        // Registers the Documents provider under the authority that uri() builds on, so the
        // content URIs handed to the page resolve to a provider.
        Robolectric.setupContentProvider(Documents::class.java, "test.documents")
    }

    private fun launch() {
        // Only create runs here, so QuarilixApp is set as content before the activity starts and
        // its first frame already shows the app.
        val controller = Robolectric.buildActivity(Device::class.java, Intent().putExtra("device", "page")).create()
        this.controller = controller
        activity = controller.get()
        val platform = AndroidTransferPlatform(activity, "")
        activity.setContent { QuarilixApp(platform, pairingQr = ::pairingQr, homeAllowance = {}) }
        // The rest of the lifecycle runs after setContent, so the composition is attached and laid
        // out before the first click.
        controller.start().resume().visible()
        // Cable is only offered once Connect is open, so these two clicks must stay in this order.
        node("Connect").performClick()
        node("Cable").performClick()
    }

    /**
     * onFirst takes the first of possibly several nodes with this text. Scrolling is wrapped in
     * runCatching because performScrollTo fails on a node with no scrollable parent.
     */
    private fun node(text: String): SemanticsNodeInteraction =
        compose.onAllNodesWithText(text).onFirst().also { runCatching { it.performScrollTo() } }

    private fun uri(file: File) = Uri.parse("content://test.documents${file.path}").also {
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        resolver.registerInputStreamSupplier(it) { file.inputStream() }
        resolver.registerOutputStreamSupplier(it) { file.outputStream() }
    }

    // Answers the system picker or save dialog that the page opened.
    private fun answer(action: String, data: Intent) {
        // Lets the click that opens the picker finish, so its launch request is already recorded.
        compose.waitForIdle()
        // Takes the oldest pending request; the action check makes the test fail if the page
        // opened another kind of dialog.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // The result goes back to the same request intent, so the page's pending launcher receives
        // it as RESULT_OK.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    /**
     * The first file starts the ClipData and each remaining file is added as an item; calling it
     * with no files throws from first().
     */
    private fun pick(vararg files: File) = answer(Intent.ACTION_OPEN_DOCUMENT, Intent().apply {
        clipData = ClipData.newRawUri(null, uri(files.first())).apply { files.drop(1).forEach { addItem(ClipData.Item(uri(it))) } }
    })

    /**
     * The file is created empty before the dialog is answered, so the output supplier writes into
     * an existing file that the test reads afterwards.
     */
    private fun saveTo(name: String) = File(folder, name).apply { createNewFile() }.also {
        answer(Intent.ACTION_CREATE_DOCUMENT, Intent().setData(uri(it)))
    }

    /**
     * Polls the semantics tree until any node shows the text, and fails after 10 seconds.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // A phone-sized screen, so the progress page has room for its file rows.
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun shareSealsPackagesAndSavesThemForTheUsbDrive() {
        // The receiver's code comes from a separate service outside the UI, so the page only acts
        // as the sender.
        val receiverCode = QuarilixService(device("cable-receiver").second).cableInvite()
        launch()
        node("Choose files").performClick()
        pick(File(folder, "notes.txt").apply { writeText("cable notes") })
        waitForText("notes.txt")
        // A code of the other method is refused with an error notice.
        compose.onNodeWithTag("quarilixSenderCode").performTextInput(lanCode())
        node("Prepare encrypted packages").performClick()
        waitForText("This code is for the other transfer method. Switch methods or ask the receiver for a new code.")
        // performTextInput appends, so the refused code must be cleared before the real one is
        // typed.
        compose.onNodeWithTag("quarilixSenderCode").performTextClearance()
        compose.onNodeWithTag("quarilixSenderCode").performTextInput(receiverCode)
        node("Prepare encrypted packages").performClick()
        // This button appears only once the packages are sealed.
        waitForText("Continue to USB drive")
        // The progress page as the app places it shows the percentage and the file rows.
        node("100%").assertIsDisplayed()
        node("notes.txt").assertIsDisplayed()
        node("Continue to USB drive").performClick()
        node("Choose Save package for each file, then select your USB drive.").assertIsDisplayed()
        node("Encrypted packages").assertIsDisplayed()
        node("Save package").performClick()
        val saved = saveTo("notes.quarilix")
        waitForText("Saved to the chosen location.")
        // The plain text is 11 characters, so a longer saved file shows that more than a copy of
        // the text was written.
        assertTrue(saved.length() > "cable notes".length)
    }

    @Test
    fun receiveShowsTheCodeAndOpensPackagesIntoOriginals() {
        launch()
        node("Receive").performClick()
        node("Create pairing code").performClick()
        waitForText("Create a new code")
        // Fetched before copying, so the code can be read back from the system clipboard
        // afterwards.
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        node("Copy pairing code").performClick()
        waitForText("Pairing code copied. Share it privately with the sender.")
        val code = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The page shows the code in groups of four, for example abcdefghijkl as abcd efgh ijkl.
        node(code.chunked(4).joinToString(" ")).assertIsDisplayed()
        compose.onNodeWithContentDescription("Pairing QR code").assertIsDisplayed()
        node("Copy pairing link").performClick()
        waitForText("Pairing link copied. Share it privately with the sender.")
        // The link carries the same code after #pair=.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.endsWith("#pair=$code"))

        // A real 60 by 30 PNG, so the opened original can be compared byte for byte with the
        // source.
        val photo = File(folder, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Sealed by a separate sender service for the copied code, outside the UI; runBlocking
        // waits until every package is written.
        val packages = runBlocking { QuarilixService(device("cable-sender").second).send(code, listOf(TransferFile("photo.png", photo.path))) }
        node("Open packages").performClick()
        // Each package's path is turned into a File and spread into the vararg, so all packages
        // arrive in one pick.
        pick(*packages.map { File(it.path) }.toTypedArray())
        waitForText("Done")
        node("Done").performClick()
        node("Original files").assertIsDisplayed()
        compose.onNodeWithContentDescription("File information for photo.png").performScrollTo().performClick()
        compose.onNodeWithText("File information").assertIsDisplayed()
        node("Open file").performClick()
        compose.waitForIdle()
        // Open file starts a plain ACTION_VIEW activity, not one for a result, so it is read with
        // nextStartedActivity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        node("Save file").performClick()
        val saved = saveTo("photo-copy.png")
        waitForText("Saved to the chosen location.")
        // Compared as lists, because assertEquals on two arrays checks identity rather than
        // contents.
        assertEquals(photo.readBytes().toList(), saved.readBytes().toList())
    }
}
