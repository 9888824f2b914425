/*
 * Renders one transfer progress entry in Compose. It finds the file from the progress record or
 * from the screen state's source list, and shows either an openable row or a pending placeholder.
 * Unless the row is marked completed, it also adds a tinted bar with phase and percent text.
 * Opening a preview runs in the caller's scope, and a failure is reported through onError.
 */
package studio.quarilix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One file of the progress page: its row or placeholder, then its bar and phase until the
// transfer is complete.
@Composable
internal fun StatusRow(
    progress: TransferFileProgress,
    state: TransferScreenState,
    platform: TransferPlatform,
    running: Boolean,
    scope: CoroutineScope,
    completedRow: Boolean,
    onError: (String) -> Unit,
) {
    // A restored file takes priority; otherwise the id indexes progressSources, and an
    // out-of-range id (e.g. id 3 with two sources) gives null, so the placeholder shows.
    val file = progress.restored ?: state.progressSources.getOrNull(progress.id)
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        if (file != null) {
            // The same opener is kept across recompositions while scope and platform stay the
            // same.
            val openPreview: (TransferFile) -> Unit = remember(scope, platform) {
                { file: TransferFile ->
                    scope.launch {
                        val opened = try {
                            platform.openFile(file)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (_: Exception) {
                            false
                        }
                        if (!opened) {
                            onError("Could not preview ${file.name}.")
                        }
                    }
                    // Makes the lambda yield Unit rather than the Job that launch returns.
                    Unit
                }
            }
            // Rows can be opened only while no transfer is running.
            TransferFileRow(
                platform = platform,
                file = file,
                enabled = !running,
                onOpen = openPreview,
            )
        } else {
            PendingFilePreview(progress.name)
        }
        if (!completedRow) {
            // The same tint colours the percent text below, so bar and number match.
            val progressTint = if (progress.isComplete) Color(0xFF087052) else Cobalt
            ProgressLine(
                fraction = progress.fraction,
                modifier = Modifier.height(3.dp).testTag("quarilixFileTransferProgress-${progress.id}"),
                tint = progressTint,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(progress.phase, color = Muted, style = MaterialTheme.typography.bodySmall)
                Text("${progress.percent}%", color = progressTint, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
