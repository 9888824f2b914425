/*
 * Renders one transfer file as a Compose row with a thumbnail or icon, the name, a type label and
 * size, plus an info button that opens a details dialog. TransferFileRow reads the size from the
 * file system and fetches thumbnail bytes from the platform in background coroutines. A top-level
 * semaphore shared by every row limits concurrent thumbnail loads. FileThumbnail and Detail draw
 * the pieces, fileType turns the extension into a label, and readableSize formats byte counts.
 * Names ending in ".quarilix" count as encrypted: they get no thumbnail and no tap-to-open, and
 * their dialog offers only Done.
 */
package studio.quarilix

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path.Companion.toPath
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.decodeToImageBitmap

// Larger thumbnails are not decoded; such files keep the file icon.
private const val MAX_THUMBNAIL_BYTES = 1_048_576

// Limits how many thumbnails load at the same time.
private val thumbnailSlots = Semaphore(3)

/**
 * onOpen fires from a row tap or the dialog's confirm button, and only for non-encrypted files.
 * enabled gates the row tap and the info button, but not the confirm button inside an already open
 * dialog.
 */
@OptIn(ExperimentalResourceApi::class)
@Composable
fun TransferFileRow(
    platform: TransferPlatform,
    file: TransferFile,
    enabled: Boolean,
    onOpen: (TransferFile) -> Unit,
) {
    // The match ignores case, so "a.QUARILIX" is encrypted too.
    val encrypted = file.name.endsWith(".quarilix", ignoreCase = true)
    // Keyed on the name alone, since encrypted is also derived from the name.
    val type = remember(file.name) { fileType(file.name, encrypted) }
    // Stays null until the metadata read finishes. A failed read or a null size leaves it null, so
    // the subtitle shows only the type and the dialog says "Unavailable".
    val size by produceState<Long?>(null, file) {
        value = withContext(Dispatchers.Default) {
            runCatching { FileSystem.SYSTEM.metadata(file.path.toPath()).size }.getOrNull()
        }
    }
    // Restarts when platform or file changes. Encrypted files return early, keeping null so the
    // shield icon shows.
    val thumbnail by produceState<ImageBitmap?>(null, platform, file) {
        if (encrypted) return@produceState
        // Acquired outside the try, so a cancellation while waiting does not release a permit it
        // never took. The finally then returns every permit that was acquired.
        thumbnailSlots.acquire()
        val bitmap = try {
            // Empty arrays and those over 1 MiB are rejected and become null. For example, 0 bytes
            // or 2,000,000 bytes fall back to the icon.
            platform.thumbnail(file)
                ?.takeIf { it.size in 1..MAX_THUMBNAIL_BYTES }
                ?.let {
                    withContext(Dispatchers.Default) {
                        it.decodeToImageBitmap()
                    }
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Platform or decode failures just leave the icon in place.
            null
        } finally {
            thumbnailSlots.release()
        }
        // Assigned after the permit is released, so a slow recomposition never holds a slot.
        value = bitmap
    }
    // Keyed on file so the dialog closes when the row shows a different file.
    var showDetails by remember(file) { mutableStateOf(false) }
    val shape = RoundedCornerShape(13.dp)

    Row(
        modifier = Modifier.fillMaxWidth()
            .background(SurfaceWhite, shape)
            .border(1.dp, Line, shape)
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipped before clickable so the ripple stays inside the rounded corners. Encrypted rows
        // get no click handler at all.
        Row(
            modifier = Modifier.weight(1f)
                .clip(RoundedCornerShape(9.dp))
                .then(
                    if (encrypted) Modifier
                    else Modifier.clickable(
                        enabled = enabled,
                        onClickLabel = "Open file",
                        role = Role.Button,
                    ) { onOpen(file) }
                )
                .padding(horizontal = 7.dp, vertical = 6.dp)
                .testTag("quarilixFileRow"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FileThumbnail(thumbnail, 48.dp, encrypted)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    file.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // For example "PDF document · 2.3 MB", or just "PDF document" while the size is
                // unknown.
                Text(
                    size?.let { "$type · ${readableSize(it)}" } ?: type,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The 48dp minimum keeps the touch target usable around the 18dp glyph. The description
        // names the file because the glyph has no text.
        TextButton(
            onClick = { showDetails = true },
            enabled = enabled,
            modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = "File information for ${file.name}"
                },
        ) {
            Glyph(Symbol.Info, Modifier.size(18.dp), Cobalt)
        }
    }

    if (showDetails) {
        // Confirm closes the dialog and, for normal files, opens them. Encrypted files get "Done"
        // and no Cancel button.
        AlertDialog(
            onDismissRequest = { showDetails = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDetails = false
                        if (!encrypted) onOpen(file)
                    },
                ) { Text(if (encrypted) "Done" else "Open file") }
            },
            dismissButton = if (encrypted) null else ({
                TextButton(onClick = { showDetails = false }) { Text("Cancel") }
            }),
            title = { Text("File information") },
            text = {
                Column(
                    Modifier.heightIn(max = 330.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(11.dp),
                ) {
                    FileThumbnail(thumbnail, 92.dp, encrypted)
                    Detail("Name", file.name)
                    Detail("Type", type)
                    // The exact count is appended only from 1,000 bytes up: 1234 gives "1.2 KB
                    // (1234 bytes)", while 999 gives "999 bytes".
                    Detail(
                        "Size",
                        size?.let { bytes ->
                            readableSize(bytes) +
                                if (bytes >= 1_000) " ($bytes bytes)" else ""
                        } ?: "Unavailable",
                    )
                }
            },
        )
    }
}

/**
 * Shows the bitmap fitted with 2dp padding inside a tinted rounded box. Without a bitmap it shows
 * a shield for encrypted files and a document icon otherwise.
 */
@Composable
fun FileThumbnail(image: ImageBitmap?, size: Dp, encrypted: Boolean) {
    Box(
        modifier = Modifier.size(size)
            .clip(RoundedCornerShape(9.dp))
            .background(BlueWash),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.size(size)
                    .padding(2.dp)
                    .testTag("quarilixFileThumbnail"),
                contentScale = ContentScale.Fit,
            )
        } else {
            Glyph(
                if (encrypted) Symbol.Shield else Symbol.Document,
                Modifier.size(20.dp),
                Cobalt,
            )
        }
    }
}

/**
 * Label above value, used for each line of the details dialog.
 */
@Composable
private fun Detail(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, color = Muted, style = MaterialTheme.typography.bodySmall)
        Text(value, color = Ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Looks only at the text after the last dot, lowercased. "photo.JPG" gives "JPEG image" and
 * "a.tar.gz" gives "GZ file". No dot, or a trailing dot, gives "File".
 */
private fun fileType(name: String, encrypted: Boolean) = when {
    encrypted -> "Quarilix encrypted package"
    else -> when (val extension = name.substringAfterLast('.', "").lowercase()) {
        "" -> "File"
        "avif", "bmp", "gif", "heic", "heif", "jpeg", "jpg", "png", "tiff", "webp" ->
            "${if (extension == "jpg") "JPEG" else extension.uppercase()} image"
        "avi", "mkv", "mov", "mp4", "webm" -> "${extension.uppercase()} video"
        "aac", "flac", "m4a", "mp3", "ogg", "wav" ->
            "${extension.uppercase()} audio"
        "7z", "rar", "tar", "zip" -> "${extension.uppercase()} archive"
        "pdf" -> "PDF document"
        "doc", "docx" -> "Word document"
        "xls", "xlsx" -> "Excel spreadsheet"
        "ppt", "pptx" -> "PowerPoint presentation"
        "csv" -> "CSV spreadsheet"
        "txt", "md" -> "Text document"
        else -> "${extension.uppercase()} file"
    }
}

/**
 * Uses decimal units (powers of 1000) and truncates to one decimal instead of rounding. Values
 * below 1000, including negatives, print as bytes with singular only for exactly 1.
 */
fun readableSize(bytes: Long): String {
    if (bytes < 1_000) return "$bytes byte${if (bytes == 1L) "" else "s"}"
    val units = listOf(
        1_000_000_000_000L to "TB",
        1_000_000_000L to "GB",
        1_000_000L to "MB",
        1_000L to "KB",
    )
    // Picks the largest divisor not above bytes; a match always exists because bytes is at least
    // 1000 here. Anything past 1000 TB still uses TB.
    val (divisor, unit) = units.first { bytes >= it.first }
    val whole = bytes / divisor
    // The first decimal digit, truncated. For 1,999,999: whole = 1, fractional = 999,999 / 100,000
    // = 9, giving "1.9 MB". For 1,050,000 the fraction is 0, giving "1 MB".
    val fractional = bytes % divisor / (divisor / 10)
    return "$whole${if (fractional == 0L) "" else ".$fractional"} $unit"
}
