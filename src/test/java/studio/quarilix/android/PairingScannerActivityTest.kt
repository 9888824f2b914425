/*
 * Tests pairingQr and PairingScannerActivity with native graphics. The first test decodes
 * pairingQr's bitmap with ZXing to check the link round-trips. The other tests save a picture as a
 * temporary PNG, name it in the "quarilix.camera.image" system property for the scanner's camera,
 * grant the camera, build the activity and poll until it finishes or time runs out. close destroys
 * the last controller and clears that property, so the next test starts with no picture.
 */
package studio.quarilix.android

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import studio.quarilix.PAIRING_PREFIX

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PairingScannerActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * PAIRING_PREFIX followed by a fixed code. A successful scan must return exactly this string.
     */
    private val link = "${PAIRING_PREFIX}ABCDEFGHIJKLMNOPQRSTUVWXYZabcdef0123456789-_x"
    private var controller: ActivityController<PairingScannerActivity>? = null

    @After fun close() {
        controller?.destroy()
        System.clearProperty("quarilix.camera.image")
    }

    /** Holds [picture] up to the stand-in camera and opens the scanner with the camera allowed. */
    private fun scan(picture: Bitmap?): PairingScannerActivity {
        if (picture != null) {
            val file = File.createTempFile("camera", ".png")
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            System.setProperty("quarilix.camera.image", file.path)
        }
        // The camera is granted before the activity opens, so the activity does not ask for it.
        // deniedCameraShowsItsMessage leaves this out and does see a request.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.CAMERA)
        return open()
    }

    private fun open() = Robolectric.buildActivity(PairingScannerActivity::class.java).also { controller = it }.setup().get()

    /**
     * Sleeps and runs the main looper in 50 ms steps until the activity is finishing or millis
     * have passed. It returns either way and leaves the check to the caller.
     */
    private fun await(activity: Activity, millis: Long = 3000) {
        val end = System.currentTimeMillis() + millis
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun qrDrawnForACodeDecodesBackToItsLink() {
        val bitmap = pairingQr(link).asAndroidBitmap()
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies the pixels as ARGB ints row by row, with a stride equal to the width, as
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // QRCodeReader throws when it finds no code, so this fails both when the image cannot be
        // read and when the text differs.
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test fun scanningThePairingQrReturnsItsLink() {
        val activity = scan(pairingQr(link).asAndroidBitmap())
        await(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(link, shadowOf(activity).resultIntent.getStringExtra(PairingScannerActivity.PAIRING_RESULT))
    }

    @Test fun pictureWithoutAPairingQrReturnsNothing() {
        // A blank 300 × 300 bitmap that holds no code at all.
        val blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }
        // A readable QR holding a different link, which the scanner must not accept.
        val foreign = pairingQr("https://example.org/some/other/qr/code").asAndroidBitmap()
        for (picture in listOf(blank, foreign)) {
            val activity = scan(picture)
            // Only 1,000 ms of waiting, because success is not expected and waiting longer would
            // only slow the test.
            await(activity, 1000)
            assertFalse(activity.isFinishing)
            // Each activity is destroyed before the next scan. controller is then set to null so
            // close does not destroy it a second time.
            controller?.destroy()
        }
        controller = null
    }

    @Test fun deniedCameraShowsItsMessage() {
        val activity = open()
        // With no grant, opening the scanner requests exactly one permission, the camera.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // The denial is fed back through the activity's own callback.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.onNodeWithText(activity.getString(R.string.pairing_scan_camera_denied)).assertExists()
    }

    @Test fun backAndCloseLeaveWithoutAResult() {
        // Both the back action and the close button must finish the activity with RESULT_CANCELED.
        for (label in listOf(R.string.action_back, R.string.pairing_scan_close)) {
            // A null picture still grants the camera but sets no image property.
            val activity = scan(null)
            compose.onNodeWithText(activity.getString(label)).performClick()
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
            controller?.destroy()
        }
        controller = null
    }
}
