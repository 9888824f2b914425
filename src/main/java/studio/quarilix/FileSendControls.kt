/*
 * Renders the file-picking and sending controls of the transfer screen from the shared
 * TransferScreenState. Every action runs through state.run with a busy message, so each button is
 * disabled while state.busy is non-null. When connected with nothing selected, only an outlined
 * "Add files" button appears. Otherwise a selection summary, one row per file and a send button
 * follow. Sending calls sendSelectedFiles with the delivery code and passes the resulting receipts
 * to onReceipts.
 */
package studio.quarilix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path.Companion.toPath

@Composable
internal fun FileSendControls(
    platform: TransferPlatform,
    service: QuarilixService,
    state: TransferScreenState,
    scope: CoroutineScope,
    deliveryCode: String,
    verification: ReceiverVerification?,
    onReceipts: (List<Receipt>) -> Unit,
    connected: Boolean = false,
) {
    val connectedWithoutFiles = connected && state.selectedFiles.isEmpty()
    // This button shows when disconnected, or when connected with an empty selection. While
    // disconnected its label reads "Choose files" for an empty selection and "Choose different
    // files" once files are picked.
    if (!connected || connectedWithoutFiles) ActionButton(
        label = when {
            connectedWithoutFiles -> "Add files"
            connected -> "Add more files"
            state.selectedFiles.isEmpty() -> "Choose files"
            else -> "Choose different files"
        },
        onClick = {
            state.run(scope, "Waiting for file selection…") { pickFiles(platform, state, connected) }
        },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("quarilixChooseFiles"),
        enabled = state.busy == null,
        filled = !connectedWithoutFiles,
        symbol = Symbol.Files,
    )

    // Nothing to list or send until files are picked
    if (connectedWithoutFiles) return

    // Total size of the selection; files whose metadata can't be read count as zero
    val selectionBytes = if (connected && state.selectedFiles.isNotEmpty()) remember(state.selectedFiles) {
        // The sum is remembered with the selection as key, so file metadata is read again only
        // when the selected list changes, not on every recomposition. It stays null while
        // disconnected.
        state.selectedFiles.sumOf { file ->
            runCatching { FileSystem.SYSTEM.metadataOrNull(file.path.toPath())?.size ?: 0L }.getOrDefault(0L)
        }
    } else null
    // A connected screen shows a count chip beside the summed size. A disconnected screen shows
    // only a plain count, and only for two or more files, so a single file gets no summary line.
    if (connected && state.selectedFiles.isNotEmpty()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${state.selectedFiles.size} selected",
                color = Cobalt,
                fontSize = 11.sp,
                modifier = Modifier
                    .background(BlueWash, RoundedCornerShape(12.dp))
                    .padding(horizontal = 8.dp, vertical = 5.dp),
            )
            Text(
                readableSize(selectionBytes ?: 0L),
                color = Ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    } else if (state.selectedFiles.size > 1) {
        Text(
            "${state.selectedFiles.size} files selected",
            color = Muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // Each row is keyed by its path, so per-row composition state follows its file if the list
    // changes order. Rows respond only while idle and open their file through state.openFile.
    state.selectedFiles.forEach { file ->
        key(file.path) {
            TransferFileRow(
                platform,
                file,
                state.busy == null,
            ) { state.openFile(scope, platform, it) }
        }
    }

    // When connected, this point is reached only with a non-empty selection, so the top button was
    // skipped and this is the only node tagged quarilixChooseFiles.
    if (connected) ActionButton(
        label = "Add more files",
        onClick = {
            state.run(scope, "Waiting for file selection…") { pickFiles(platform, state, true) }
        },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("quarilixChooseFiles"),
        enabled = state.busy == null,
        filled = true,
        symbol = Symbol.Files,
    )

    // Cable mode overrides the connection state for the label, busy text and icon: connected in
    // Cable mode gives "Prepare encrypted packages" with a shield. The button also stays disabled
    // while the receiver check is Checking, and it needs a non-blank delivery code and at least
    // one file.
    ActionButton(
        label = when {
            state.mode == TransferMode.Cable -> "Prepare encrypted packages"
            connected -> "Send files"
            else -> "Send encrypted files"
        },
        onClick = {
            state.run(
                scope,
                if (state.mode == TransferMode.Cable) "Preparing files…" else "Starting transfer…",
            ) { sendSelectedFiles(deliveryCode, state, service, platform, onReceipts) }
        },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("quarilixSend"),
        enabled = state.busy == null && verification != ReceiverVerification.Checking && state.selectedFiles.isNotEmpty() && deliveryCode.isNotBlank(),
        symbol = if (state.mode == TransferMode.Cable) Symbol.Shield else Symbol.Send,
    )
}
