/*
 * Renders the receive-side controls for the pairing code that `state.keys` holds for the current
 * transfer mode. With no code for that mode, only a create button appears and the function returns
 * early. Otherwise it offers show or hide, help, replace-with-confirmation, copy code, copy link
 * and receive actions. Three remembered flags drive the two dialogs and the code's visibility.
 * Each copy or receive action runs through `state.run` with a progress label, and the action
 * buttons are enabled only while `state.busy` is null.
 */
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
    // `createCode` is called only from the Replace button, so Cancel or dismissing the dialog
    // leaves the current code unchanged.
    var confirmNewCode by remember { mutableStateOf(false) }
    // The code starts hidden whenever this composable enters composition.
    var showCode by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }

    // The dialogs sit ahead of the early return, so an open dialog stays composed even if the
    // mode's code turns null.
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

    // Codes are looked up per mode, so changing `state.mode` can show a different code or none at
    // all.
    val code = state.keys[state.mode]
    if (code == null) {
        // Returning here skips every control below, all of which need a non-null code.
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
                    .background(BlueWash, RoundedCornerShape(11.dp))
                    .padding(12.dp)
                    .testTag("quarilixReceiverCode"),
                color = Ink,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    TextButton(onClick = { showHelp = true }) { Text("About pairing codes") }
    TextButton(onClick = { confirmNewCode = true }) { Text("New pairing code") }

    ActionButton(
        "Copy code",
        {
            // `code` is the value captured in this composition, so the copy uses the code shown
            // when the button was drawn.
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
            // The mode is read once at click time, so the label and the action agree: Cable opens
            // the file picker, and any other mode asks the service for files under this code.
            val mode = state.mode
            state.run(scope, if (mode == TransferMode.Cable) "Waiting for file selection\u2026" else "Checking for files\u2026") {
                onFiles(if (mode == TransferMode.Cable) platform.pickFiles() else service.incomingFiles(code))
            }
        },
        enabled = state.busy == null,
    )
}
