package studio.quarilix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class TransferItemContent(
    private val items: List<Any>,
    private val state: TransferScreenState,
    private val platform: TransferPlatform,
    private val running: Boolean,
    private val coroutineScope: CoroutineScope,
    private val previewError: MutableState<String>,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException unless every item is a TransferFileProgress.
        val transfer = items[index] as TransferFileProgress
        // A restored file wins; otherwise look up a source by id, and null shows the pending
        // preview.
        val file = transfer.restored ?: state.progressSources.getOrNull(transfer.id)
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            if (file == null) {
                PendingFilePreview(transfer.name)
            } else {
                // Keyed on scope and platform so the callback is rebuilt only when either one
                // changes.
                val onOpen = remember<(TransferFile) -> Unit>(coroutineScope, platform) {
                    { selected ->
                        coroutineScope.launch {
                            // Cancellation propagates; any other failure counts as not opened.
                            val opened = try {
                                platform.openFile(selected)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                false
                            }
                            // Set on a false result or a non-cancellation exception; a later
                            // failure overwrites the earlier message.
                            if (!opened) previewError.value = "Could not preview ${selected.name}."
                        }
                    }
                }
                // Passes true only while no transfer is running.
                TransferFileRow(platform, file, !running, onOpen)
            }
            ProgressLine(
                transfer.fraction,
                Modifier
                    .height(3.dp)
                    .testTag("quarilixFileTransferProgress-${transfer.id}")
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = transfer.phase,
                    color = muted,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "${transfer.percent}%",
                    color = cobalt,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
