package studio.quarilix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ReceiveControls(
    state: TransferScreenState,
    scope: CoroutineScope,
    platform: TransferPlatform,
    service: QuarilixService,
    onFiles: (List<String>) -> Unit,
) {
    // These flags live only in this composition, so they reset when the controls leave it.
    var confirmNewCode by remember { mutableStateOf(false) }
    var showCode by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }

    // Creates a pairing code for the current mode and drops a received result of that same mode.
    fun createCode() {
        state.run(scope, "Creating a pairing code\u2026") {
            // The mode is read once, so the stored code and the result check use the same mode
            // even if the selection changes while the invite is pending.
            val mode = state.mode
            val code = if (mode == TransferMode.Cable) service.cableInvite() else service.wirelessInvite()
            // Map addition replaces any earlier code for this mode, which is why the replace path
            // asks for confirmation first.
            state.keys = state.keys + (mode to code)
            // Only a received result from this same mode is dropped. Sent results and results from
            // the other mode stay on screen.
            if (state.output?.direction == Direction.Receive && state.output?.mode == mode) {
                state.output = null
            }
        }
    }

    if (confirmNewCode) {
        AlertDialog(
            onDismissRequest = { confirmNewCode = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmNewCode = false
                    createCode()
                }) { Text("Replace") }
            },
            dismissButton = {
                TextButton(onClick = { confirmNewCode = false }) { Text("Cancel") }
            },
            title = { Text("Replace pairing code?") },
        )
    }

    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextButton(onClick = { showHelp = false }) { Text("OK") }
            },
            title = { Text("Pairing code") },
            text = { Text("Share this code with the sending device.") },
        )
    }

    val code = state.keys[state.mode]
    // With no code for this mode, only the create button is shown. The return skips the rest, so
    // the code is non-null from here on.
    if (code == null) {
        ActionButton("Create pairing code", { createCode() }, enabled = state.busy == null)
        return
    }

    TextButton(onClick = { showCode = !showCode }) { Text(if (showCode) "Hide code" else "Show code") }
    if (showCode) {
        SelectionContainer {
            Text(
                code,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(blueWash, RoundedCornerShape(11.dp))
                    .padding(12.dp)
                    .testTag("quarilixReceiverCode"),
                color = ink,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    TextButton(onClick = { showHelp = true }) { Text("About pairing codes") }
    TextButton(onClick = { confirmNewCode = true }) { Text("New pairing code") }

    // Every action is disabled while any operation is busy, so runs never overlap.
    ActionButton(
        "Copy code",
        {
            state.run(scope, "Copying pairing code\u2026") {
                platform.copyText(code)
            }
        },
        enabled = state.busy == null,
    )
    ActionButton(
        "Copy link",
        {
            state.run(scope, "Copying pairing link\u2026") {
                platform.copyPairingLink(code)
            }
        },
        enabled = state.busy == null,
    )
    ActionButton(
        "Receive files",
        {
            // The mode is captured before run so the busy label and the branch below always agree.
            val mode = state.mode
            state.run(scope, if (mode == TransferMode.Cable) "Waiting for file selection\u2026" else "Checking for files\u2026") {
                // Cable mode has the user pick the files by hand. Wireless mode asks the service
                // for files sent to this code.
                onFiles(if (mode == TransferMode.Cable) platform.pickFiles() else service.incomingFiles(code))
            }
        },
        enabled = state.busy == null,
    )
}

@Composable
private fun ResultFiles(
    platform: TransferPlatform,
    state: TransferScreenState,
    scope: CoroutineScope,
    result: TransferOutput,
) {
    HorizontalDivider(color = line)
    Text(
        if (result.direction == Direction.Send) "Encrypted packages" else "Original files",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
    for (file in result.files) {
        // Keying by path keeps each row's composition with its file when the list changes.
        key(file.path) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                TransferFileRow(platform, file, state.busy == null) { state.openFile(scope, platform, it) }
                // Sent packages on a platform with a cable directory get a note instead of a save
                // button.
                if (result.direction == Direction.Send && platform.cableDirectory != null) {
                    Text(
                        "Ready to copy from Quarilix",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    ActionButton(
                        if (result.direction == Direction.Send) "Save package" else "Save file",
                        {
                            state.run(scope, "Waiting for save location\u2026") {
                                platform.saveFile(file)
                            }
                        },
                        enabled = state.busy == null,
                        primary = false,
                        symbol = Symbol.Receive,
                    )
                }
            }
        }
    }
}
