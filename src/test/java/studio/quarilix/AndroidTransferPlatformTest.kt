/*
 * Robolectric tests for AndroidTransferPlatform: file picking, saving, preview opening,
 * thumbnails, clipboard copy and intake of shared files. device() builds a Device activity with
 * its own no-backup subfolder. uri() registers temp files with the shadow content resolver under
 * the Documents authority, and Documents supplies their display names. Calls that open a system
 * picker run through started(), which returns once the call suspends at the picker; answer() then
 * checks the intent action and delivers a result, which lets the deferred finish.
 */
package studio.quarilix

import androidx.core.content.FileProvider
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One device: an activity with its own no-backup folder and the URI read grants the system gave it. */
class Device : ComponentActivity() {
    /**
     * URIs the test marks as readable; checkUriPermission grants these and denies every other URI.
     */
    val granted = mutableSetOf<Uri>()
    /**
     * A subfolder named by the intent's device extra keeps each device's no-backup files apart; an
     * intent without that extra throws here.
     */
    override fun getNoBackupFilesDir() = File(super.getNoBackupFilesDir(), intent.getStringExtra("device")!!)
    override fun checkUriPermission(uri: Uri?, pid: Int, uid: Int, modeFlags: Int) =
        if (uri in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
}

/**
 * Builds the platform after create but before start and resume, then returns the activity together
 * with it.
 */
internal fun device(name: String, relayOrigin: String = ""): Pair<Device, AndroidTransferPlatform> {
    val controller = Robolectric.buildActivity(Device::class.java, Intent().putExtra("device", name)).create()
    val platform = AndroidTransferPlatform(controller.get(), relayOrigin)
    controller.start().resume()
    return controller.get() to platform
}

/** Names the test's files content://test.documents/<absolute path>, the way a documents app would. */
class Documents : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(File(uri.path!!).name)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AndroidTransferPlatformTest {
    @get:Rule val temp = TemporaryFolder()
    private val folder get() = temp.root

    private fun made(name: String, bytes: ByteArray) = File(folder, name).apply { writeBytes(bytes) }
    /**
     * The URI path is the file's absolute path, which Documents.query turns back into a name; each
     * open gets a fresh stream on the file.
     */
    private fun uri(file: File) = Uri.parse("content://test.documents${file.path}").also {
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        resolver.registerInputStreamSupplier(it) { file.inputStream() }
        resolver.registerOutputStreamSupplier(it) { file.outputStream() }
    }
    /**
     * Dispatchers.Unconfined runs the block on the calling thread up to its first suspension, so
     * the picker request is already recorded when the Deferred is returned.
     */
    private fun <T> started(block: suspend () -> T): Deferred<T> = CoroutineScope(Dispatchers.Unconfined).async { block() }
    /**
     * Takes the next activity started for result, asserts its action, and feeds the result and
     * data back for that intent; with no pending request this throws.
     */
    private fun answer(activity: Activity, action: String, result: Int, data: Intent?) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, result, data)
    }
    /**
     * A real 600x300 PNG, so MIME type, decoding and scaling work on actual image data.
     */
    private fun png(name: String) = File(folder, name).apply {
        outputStream().use { Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * JUnit makes a new instance for each test, so the provider is registered before each test
     * body builds URIs.
     */
    init {
        Robolectric.setupContentProvider(Documents::class.java, "test.documents")
    }

    /**
     * Two URIs arrive as ClipData items; the staged copies must sit under workDirectory/selected,
     * keep pick order and display names, and match byte for byte.
     */
    @Test fun selectFilesStagesPickedCopiesUnderTheirDisplayNames() = runBlocking {
        val (activity, platform) = device("picker")
        val notes = made("notes.txt", "hello".toByteArray())
        val photo = made("photo.jpg", ByteArray(3000) { it.toByte() })
        val picked = started { platform.selectFiles() }
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri(null, uri(notes)).apply { addItem(ClipData.Item(uri(photo))) }
        })
        val files = picked.await()
        assertEquals(listOf("notes.txt", "photo.jpg"), files.map { it.name })
        files.zip(listOf(notes, photo)).forEach { (staged, original) ->
            assertTrue(staged.path.startsWith(File(platform.workDirectory, "selected").path))
            assertArrayEquals(original.readBytes(), File(staged.path).readBytes())
        }
    }

    /**
     * One platform handles a confirmed save, which writes the source bytes into the chosen empty
     * file and returns true, and then a canceled one with null data, which returns false.
     */
    @Test fun saveFileWritesTheBytesOrReturnsFalseWhenDismissed() = runBlocking {
        val (activity, platform) = device("saver")
        val file = TransferFile("report.pdf", made("source", "report".toByteArray()).path)
        val destination = made("chosen", ByteArray(0))
        val saved = started { platform.saveFile(file) }
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, Intent().setData(uri(destination)))
        assertTrue(saved.await())
        assertEquals("report", destination.readText())
        val dismissed = started { platform.saveFile(file) }
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null)
        assertFalse(dismissed.await())
    }

    @Test fun openFileHandsAPreviewCopyToAViewerOrShowsTheImage() = runBlocking {
        // FileProvider keeps its roots in a static cache; each Robolectric test has another data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val (activity, platform) = device("viewer")
        val image = TransferFile("photo.png", png("photo.png").path)
        // Robolectric does not check activities by default, so the view intent goes out with the
        // PNG type and a URI on the previews authority.
        assertTrue(platform.openFile(image))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/png", view.type)
        assertEquals("studio.quarilix.paired.previews", view.data!!.authority)
        // The same bytes under a .txt name are not opened.
        assertFalse(platform.openFile(TransferFile("notes.txt", image.path)))
        // Once started activities must resolve and none does, openFile still returns true and an
        // alert dialog is shown instead.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(platform.openFile(image))
        assertNotNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * Only the longer side is checked: the 600x300 PNG comes back as decodable bytes with that
     * side at 224, and a text file gives null.
     */
    @Test fun thumbnailIsASmallPngForImagesAndNothingForOtherFiles() = runBlocking {
        val (_, platform) = device("thumbs")
        val bytes = platform.thumbnail(TransferFile("photo.png", png("photo.png").path))!!
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(224, maxOf(bitmap.width, bitmap.height))
        assertNull(platform.thumbnail(TransferFile("notes.txt", made("notes.txt", "x".toByteArray()).path)))
    }

    /**
     * copy does not suspend, so no runBlocking is needed; the clip carries the text, and
     * EXTRA_IS_SENSITIVE is set in its description extras.
     */
    @Test fun copyPutsTheTextOnTheClipboardMarkedSensitive() {
        val (activity, platform) = device("clipboard")
        platform.copy("OW1C.code")
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("OW1C.code", clip.getItemAt(0).text)
        assertTrue(clip.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
    }

    /**
     * A granted share is copied under its display name. A URI on the app's own previews authority,
     * or one without a grant, makes the whole batch fail even next to a good share, with the same
     * message in both cases.
     */
    @Test fun prepareSharedFilesAcceptsReadableSharesAndRefusesOwnPreviewsOrUngrantedOnes() = runBlocking {
        val (activity, platform) = device("share")
        val shared = uri(made("shared.txt", "shared".toByteArray()))
        activity.granted += shared
        val ready = platform.prepareSharedFiles(listOf(shared))
        assertEquals("shared.txt", ready.single().name)
        assertEquals("shared", File(ready.single().path).readText())
        val own = Uri.parse("content://${activity.packageName}.previews/previews/x/photo.png")
        val ungranted = uri(made("other.txt", "other".toByteArray()))
        for (refused in listOf(own, ungranted)) {
            // assertThrows takes a plain lambda, so the suspending call is wrapped in its own
            // runBlocking.
            val error = assertThrows(IllegalStateException::class.java) { runBlocking { platform.prepareSharedFiles(listOf(shared, refused)) } }
            assertEquals("Some shared files are unavailable. Choose them again in the source app.", error.message)
        }
    }
}
