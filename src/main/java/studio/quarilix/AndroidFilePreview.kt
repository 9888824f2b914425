/*
 * Makes PNG thumbnails and full previews for image and PDF transfers, picking the kind from the
 * file-name extension alone. thumbnail decodes a bitmap capped at 224 pixels off the main thread
 * and compresses it to PNG. open copies the file into a fresh random subfolder of the app cache
 * and hands a FileProvider URI to an outside viewer. If no viewer exists, open deletes that copy
 * and shows the picture itself in a dialog at up to 1,100 pixels. Both paths share readBitmap, and
 * each bitmap is recycled by whichever step ends up owning it.
 */
package studio.quarilix

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

internal class AndroidFilePreview(private val activity: ComponentActivity) {
    /**
     * Each open makes one UUID-named subfolder here, and pruneOldCopies removes them by age.
     */
    private val cache = File(activity.cacheDir, "previews")

    suspend fun thumbnail(file: TransferFile): ByteArray? = withContext(Dispatchers.IO) {
        val type = mimeType(file) ?: return@withContext null
        // Decode failures such as an unreadable image or a broken PDF become null, so a thumbnail
        // is best-effort and never throws from decoding.
        val bitmap = runCatching { readBitmap(file, type, maxPixels = 224) }.getOrNull() ?: return@withContext null
        try {
            ByteArrayOutputStream().use { output ->
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) output.toByteArray() else null
            }
        } finally {
            // Runs whether compress succeeded, failed or threw, so the bitmap never outlives this
            // call.
            bitmap.recycle()
        }
    }

    suspend fun open(file: TransferFile): Boolean {
        val type = mimeType(file) ?: return false
        val copy = withContext(Dispatchers.IO) {
            val source = File(file.path)
            if (!source.isFile) return@withContext null
            // Pruning comes before the new folder exists, so the copy made below can never be
            // removed by it.
            pruneOldCopies()

            val folder = File(cache, UUID.randomUUID().toString())
            // Keeps only the last path segment under either separator, e.g. "a/b\c.png" becomes
            // "c.png", so the copy lands inside the new folder; blank, "." and ".." are rejected
            // because they would name the folder or its parent.
            val name = file.name.substringAfterLast('/').substringAfterLast('\\')
            if (name.isBlank() || name in setOf(".", "..")) return@withContext null
            if (!folder.mkdirs()) return@withContext null
            val destination = File(folder, name)
            try {
                source.copyTo(destination)
                destination
            } catch (error: Exception) {
                // Leaves no half-written copy behind; the error still propagates out of open.
                folder.deleteRecursively()
                throw error
            }
        } ?: return false

        // startActivity must run on the main thread, and immediate skips a re-dispatch when
        // already there.
        val launched = withContext(Dispatchers.Main.immediate) {
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.previews", copy)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, type)
                // Putting the URI in ClipData as well lets the read-permission flag reach it.
                clipData = ClipData.newRawUri("Quarilix preview", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                activity.startActivity(intent)
                true
            } catch (_: ActivityNotFoundException) {
                false
            }
        }
        if (launched) return true

        // The copy is deleted only when no viewer launched; a launched viewer may read it later,
        // so it stays until pruned.
        withContext(Dispatchers.IO) { copy.parentFile?.deleteRecursively() }
        return showFallback(file, type)
    }

    private suspend fun showFallback(file: TransferFile, type: String): Boolean {
        val bitmap = withContext(Dispatchers.IO) {
            runCatching { readBitmap(file, type, maxPixels = 1_100) }.getOrNull()
        } ?: return false
        return withContext(Dispatchers.Main.immediate) {
            // The activity may have closed while decoding ran on the IO dispatcher; no dialog will
            // own the bitmap then, so it is freed here.
            if (activity.isFinishing || activity.isDestroyed) {
                bitmap.recycle()
                return@withContext false
            }
            val image = ImageView(activity).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(bitmap)
                contentDescription = if (type == "application/pdf") "First page of ${file.name}" else file.name
            }
            val dialog = AlertDialog.Builder(activity)
                .setTitle(file.name)
                .setView(image)
                .setPositiveButton("Done", null)
                .apply {
                    if (type == "application/pdf") setMessage("Page 1 preview")
                }
                .create()
            // The dialog holds the bitmap for its whole life and frees it on dismissal.
            dialog.setOnDismissListener { bitmap.recycle() }
            dialog.show()
            true
        }
    }

    private fun readBitmap(file: TransferFile, type: String, maxPixels: Int): Bitmap? =
        if (type == "application/pdf") firstPdfPage(File(file.path), maxPixels) else sampledImage(file.path, maxPixels)

    private fun sampledImage(path: String, maxPixels: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Power-of-two subsampling until the longest side is at most twice the limit.
        var sample = 1
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        // Example: a 4000x3000 image with limit 224 doubles sample while longest/sample exceeds
        // 448, giving 2, 4, 8, 16, and stops at 16 (250 ≤ 448).
        while (longest / sample > maxPixels * 2) sample *= 2
        val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val factor = maxPixels.toDouble() / maxOf(decoded.width, decoded.height)
        // Images already within the limit are returned as decoded, never enlarged.
        if (factor >= 1.0) return decoded
        val scaled = Bitmap.createScaledBitmap(decoded, decoded.width.scaled(factor), decoded.height.scaled(factor), true)
        // createScaledBitmap can return the same instance, which must not be recycled.
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }

    private fun firstPdfPage(file: File, maxPixels: Int): Bitmap? {
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // Once constructed, the renderer owns the descriptor and closes it.
        val renderer = try {
            PdfRenderer(descriptor)
        } catch (error: Exception) {
            descriptor.close()
            throw error
        }
        // use closes the renderer, and with it the descriptor, even on the early return for zero
        // pages.
        renderer.use {
            if (renderer.pageCount == 0) return null
            return renderer.openPage(0).use { page ->
                val factor = maxPixels.toDouble() / maxOf(page.width, page.height)
                val bitmap = Bitmap.createBitmap(
                    page.width.scaled(factor),
                    page.height.scaled(factor),
                    Bitmap.Config.ARGB_8888
                ).apply { eraseColor(Color.WHITE) }
                try {
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap
                } catch (error: Exception) {
                    bitmap.recycle()
                    throw error
                }
            }
        }
    }

    /**
     * Very thin sources would round to 0, which bitmap creation rejects, so each side stays at
     * least 1.
     */
    private fun Int.scaled(factor: Double): Int = (this * factor).roundToInt().coerceAtLeast(1)

    /**
     * A name with no dot yields an empty extension and null, so unlisted types get neither
     * thumbnail nor preview.
     */
    private fun mimeType(file: TransferFile): String? =
        when (file.name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "bmp" -> "image/bmp"
            "gif" -> "image/gif"
            "jpg", "jpeg" -> "image/jpeg"
            "pdf" -> "application/pdf"
            "png" -> "image/png"
            "avif" -> "image/avif"
            "heic", "heif" -> "image/heif"
            "webp" -> "image/webp"
            else -> null
        }

    private fun pruneOldCopies() {
        // 24 hours in milliseconds, 86,400,000; entries last modified before this are deleted.
        val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1_000
        cache.listFiles()
            ?.filter { it.lastModified() < cutoff }
            ?.forEach { it.deleteRecursively() }
    }
}
