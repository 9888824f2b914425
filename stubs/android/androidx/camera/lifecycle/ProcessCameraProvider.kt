// Stand-in for CameraX's ProcessCameraProvider (CameraX is not on Maven Central, and a camera is a
// device). The "camera" is the image file named by the system property quarilix.camera.image: while the
// owner is not destroyed, each bound ImageAnalysis gets that picture's luminance (Y plane) as a frame
// about every 100 ms. With no such file no frames arrive.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.BitmapFactory
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        val analyses = useCases.filterIsInstance<ImageAnalysis>()
        val file = System.getProperty("quarilix.camera.image")?.let(::File)?.takeIf { it.isFile } ?: return
        Thread {
            while (owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                val luma = frame(file) ?: return@Thread
                if (!analyses.all { it.deliver { onClose -> luma.image(onClose) } }) return@Thread
                Thread.sleep(100)
            }
        }.apply { isDaemon = true }.start()
    }

    private class Luma(val bytes: ByteArray, val columns: Int, val rows: Int) {
        fun image(onClose: () -> Unit) = object : ImageProxy {
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
                override val pixelStride = 1
                override val rowStride = columns
            })
            override val width = columns
            override val height = rows
            override fun close() = onClose()
        }
    }

    private fun frame(file: File): Luma? {
        val data = file.readBytes()
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // BT.601 luma from each ARGB pixel.
        val bytes = ByteArray(pixels.size) { i ->
            val p = pixels[i]
            ((299 * (p shr 16 and 0xFF) + 587 * (p shr 8 and 0xFF) + 114 * (p and 0xFF)) / 1000).toByte()
        }
        return Luma(bytes, bitmap.width, bitmap.height)
    }

    companion object {
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(ProcessCameraProvider()) }
    }
}
