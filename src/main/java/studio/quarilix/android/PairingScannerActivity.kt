/*
 * Shows a full-screen back-camera preview, asks for camera permission if needed, and sends frames
 * to a QR reader on one background thread. The first decoded text that passes the length and
 * prefix checks goes back to the caller through setResult under PAIRING_RESULT, and then the
 * activity finishes. A Compose-observed status string resource drives both the hint text and
 * whether the scan frame is drawn. Permission denial or a camera binding failure changes that
 * status instead of closing the screen.
 */
package studio.quarilix.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import studio.quarilix.PAIRING_PREFIX
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class PairingScannerActivity : ComponentActivity() {
    private lateinit var previewView: PreviewView
    /**
     * One thread means frames are analysed one at a time, so the QRCodeReader created in
     * openCamera is only ever touched from this thread.
     */
    private val analyzer = Executors.newSingleThreadExecutor()
    /**
     * Flipped once by compareAndSet and never reset, so any decodes after the first are ignored.
     */
    private val completed = AtomicBoolean(false)
    private var status by mutableIntStateOf(R.string.pairing_scan_point_camera)
    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires; on grant it opens the camera, on denial it only changes the
     * hint.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera() else status = R.string.pairing_scan_camera_denied
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Created once and handed to AndroidView's factory, so the surface provider used in
        // openCamera belongs to the same view that is on screen.
        previewView = PreviewView(this).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        setContent {
            MaterialTheme(
                colorScheme = AccountColors,
                typography = OmniShareAndroidTypography
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AccountColors.background)
                        .safeDrawingPadding()
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White.copy(alpha = 0.62f), RoundedCornerShape(18.dp))
                            .border(1.dp, Color.White, RoundedCornerShape(18.dp))
                    ) {
                        TextButton(onClick = ::finish) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                            Spacer(Modifier.width(10.dp))
                            Text(stringResource(R.string.action_back), fontWeight = FontWeight.Bold)
                        }
                    }
                    Text(
                        stringResource(R.string.pairing_scan_title),
                        color = AccountColors.onSurface,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(stringResource(status), color = AccountColors.onSurfaceVariant)
                    // weight(1f) gives the preview all the vertical space left after the other
                    // rows.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .clip(RoundedCornerShape(22.dp))
                            .background(AccountColors.onSurface),
                        contentAlignment = Alignment.Center
                    ) {
                        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
                        if (status == R.string.pairing_scan_point_camera) {
                            // Corner brackets of the scan frame, drawn around the centre
                            Canvas(Modifier.fillMaxSize()) {
                                // Half the frame size, taken from the shorter side: in a 1000×600
                                // box, side is 204 px and corner is about 49 px.
                                val side = size.minDimension * 0.34f
                                val corner = side * 0.24f
                                val stroke = 3.dp.toPx()
                                // For each of the four corners (x and y are each ±1), two lines
                                // run from the corner point back toward the centre, one horizontal
                                // and one vertical, forming an L.
                                listOf(-1, 1).forEach { x ->
                                    listOf(-1, 1).forEach { y ->
                                        val start = center + Offset(x * side, y * side)
                                        drawLine(Color.White, start, start - Offset(x * corner, 0f), stroke, StrokeCap.Round)
                                        drawLine(Color.White, start, start - Offset(0f, y * corner), stroke, StrokeCap.Round)
                                    }
                                }
                            }
                        }
                    }
                    OutlinedButton(onClick = ::finish, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.Close, null)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.pairing_scan_close))
                    }
                }
            }
        }
        // Runs after setContent, so previewView is already assigned; otherwise the launcher
        // callback opens the camera once the user answers.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera()
        else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun openCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            // The activity may be closing by the time the provider is ready, and binding then
            // would be pointless.
            if (isDestroyed || isFinishing) return@addListener
            try {
                val preview = Preview.Builder().build().apply { setSurfaceProvider(previewView.surfaceProvider) }
                // KEEP_ONLY_LATEST drops frames that arrive while a decode is still running, so
                // stale frames never queue up.
                val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                val reader = QRCodeReader()
                analysis.setAnalyzer(analyzer) { image ->
                    image.use {
                        val value = readPairingCode(it, reader)
                        if (value != null && completed.compareAndSet(false, true)) {
                            // setResult and finish run on the main thread and check again, since
                            // the activity may have started finishing after the frame was decoded.
                            mainExecutor.execute {
                                if (!isDestroyed && !isFinishing) {
                                    setResult(RESULT_OK, Intent().putExtra(PAIRING_RESULT, value))
                                    finish()
                                }
                            }
                        }
                    }
                }
                providerFuture.get().bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (_: Exception) {
                // Any failure while building or binding the use cases ends here, which also hides
                // the scan frame.
                status = R.string.pairing_scan_camera_unavailable
            }
        }, mainExecutor)
    }

    /**
     * Reads only the first plane, which holds the luminance (Y) data in ImageAnalysis's default
     * YUV_420_888 format; returns null to skip the frame.
     */
    private fun readPairingCode(image: ImageProxy, reader: QRCodeReader): String? {
        val plane = image.planes.firstOrNull() ?: return null
        val raw = plane.buffer.duplicate()
        val width = image.width
        val height = image.height
        // Pixel stride 1 keeps each row's bytes contiguous, and the size check makes sure the last
        // row fits: for 640×480 with a 640 row stride, that needs 479·640+640 = 307200 bytes.
        if (plane.pixelStride != 1 || raw.remaining() < (height - 1) * plane.rowStride + width) return null
        val packed = ByteArray(raw.remaining())
        raw.get(packed)
        return try {
            // The data width is the row stride and the crop is the image width, so any padding
            // bytes at the end of each row are left out.
            val source = PlanarYUVLuminanceSource(packed, plane.rowStride, height, 0, 0, width, height, false)
            val text = reader.decode(BinaryBitmap(HybridBinarizer(source))).text
            // Only text of 20–300 characters with one of the three prefixes is accepted; any other
            // QR code gives null and scanning continues.
            text.takeIf {
                it.length in 20..300 &&
                    (
                        it.startsWith("quarilix://pair#") ||
                            it.startsWith(PAIRING_PREFIX) ||
                            it.startsWith("OW2L.")
                        )
            }
        } catch (_: ReaderException) {
            // A frame with no readable code throws a ReaderException subclass and is simply
            // skipped.
            null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shutdown stops the executor from accepting new frames; work already submitted may still
        // finish.
        analyzer.shutdown()
    }

    companion object {
        /**
         * Intent extra key under which the caller receives the decoded pairing text.
         */
        const val PAIRING_RESULT = "studio.quarilix.pairing"
    }
}
