/*
 * Encodes a link as a QR code and draws it as a Compose image, with each matrix cell scaled up to
 * an 8-by-8 block of pixels.
 */
package studio.quarilix.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

internal fun pairingQr(link: String): ImageBitmap {
    // Zero width and height leave the matrix at its smallest size.
    val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 0, 0)
    val scale = 8
    val edge = matrix.width * scale
    val pixels = IntArray(edge * edge) { index ->
        val x = index % edge / scale
        val y = index / edge / scale
        if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    return Bitmap.createBitmap(pixels, edge, edge, Bitmap.Config.ARGB_8888).asImageBitmap()
}
