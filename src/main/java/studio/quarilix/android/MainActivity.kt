package studio.quarilix.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Encodes [link] into a scannable QR code, each module drawn as an 8x8 pixel block. */
private fun pairingQr(link: String): ImageBitmap {
    // Zero width and height let ZXing use its smallest matrix, quiet-zone border included.
    val writer = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 0, 0)
    val cell = 8
    val size = writer.width * cell
    val pixels = IntArray(size * size)
    for (i in pixels.indices) {
        // Each pixel maps back to its module: pixel (17, 9) reads module (2, 1).
        val x = i % size / cell
        val y = i / size / cell
        pixels[i] = if (writer.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
}
