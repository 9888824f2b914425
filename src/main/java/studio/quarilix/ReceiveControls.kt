/*
 * Builds the receive side of the transfer screen and the list of files a transfer produced.
 * ReceiveControls reads the current mode's code from state.keys, asks the service and the optional
 * local network whether that code is a same-Wi-Fi code that is still listening, and picks its
 * titles, buttons, QR image and code text from those flags. Creating or replacing a code always
 * goes through createCode, which writes the new code back into state.keys so the next
 * recomposition shows it. Long actions run through state.run, and most buttons are disabled while
 * state.busy is set. ResultFiles then lists each file of a TransferOutput with open and save
 * actions.
 */
package studio.quarilix

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Colour of the pairing code.
private val Copper = Color(0xFF9C5221)

// The receiving side of a transfer: the pairing code, its QR code, the copy and
// open actions, and the confirmation dialog shown before a code is replaced.
@Composable
internal fun ReceiveControls(
    platform: TransferPlatform,
    service: QuarilixService,
    state: TransferScreenState,
    scope: CoroutineScope,
    pairingQr: ((String) -> ImageBitmap)?,
    onReceipts: (List<Receipt>) -> Unit
) {
    // Null when no code has been created yet for the current mode.
    val code = state.keys[state.mode]
    // An exception from usesSameWifi is treated as false, so a failing check falls back to the
    // manual receive flow instead of breaking the screen.
    val sameWifi = code != null &&
        state.mode == TransferMode.Wireless &&
        runCatching { service.usesSameWifi(code) }.getOrDefault(false)

    // With no local network, inboxVersion is null and both verified and listening end up false.
    val localNetwork = platform.localNetwork

    // The inbox version keys the listening check below, so it is re-evaluated
    // whenever the inbox changes.
    val inboxVersion = localNetwork?.inboxVersion?.collectAsState(0L)?.value

    // Comparing with true turns a missing local network, where the expression is null, into false.
    val verified = localNetwork?.senderVerified?.collectAsState(false)?.value == true

    // checkNotNull cannot fail here, because sameWifi is only true when code is non-null and &&
    // stops before the call otherwise. Keying on inboxVersion re-runs the check each time the inbox
    // changes.
    val listening = remember(code, inboxVersion, sameWifi) {
        sameWifi && localNetwork?.isListening(checkNotNull(code)) == true
    }

    // Keyed on the mode, so switching between cable and wireless drops an open confirmation
    // dialog.
    val alertVisible = remember(state.mode) {
        mutableStateOf(false)
    }

    // Keyed on the code, so a freshly created code starts with its QR hidden again.
    val qrVisible = remember(code) { mutableStateOf(false) }

    // Also keyed on the code, so a new code starts hidden.
    val pairingCodeVisible = remember(code) { mutableStateOf(false) }

    if (alertVisible.value) {
        // Remembered against the state object so the dismiss lambda is not rebuilt on each
        // recomposition.
        val onAlertDismiss = remember(alertVisible) {
            {
                alertVisible.value = false
            }
        }

        AlertDialog(
            onDismissRequest = onAlertDismiss,
            confirmButton = {
                alertConfirmButton(alertVisible, state, scope, service)
            },
            dismissButton = {
                alertDismissButton(alertVisible)
            },
            title = {
                Text("Stop receiving on this network?")
            },
            text = {
                Text(
                    "Anyone currently sending through this code will stop. Opening the " +
                        "generator again automatically starts listening for a new replacement."
                )
            }
        )
    }

    // The pulse only appears where receiving defaults to the same network, and it reflects whether
    // the code is still listening.
    if (
        state.mode == TransferMode.Wireless && service.defaultsToSameWifi
    ) {
        RadarPulse(listening)
    }

    // Branches are checked in order, so a missing code wins over the listening flags. For example,
    // a wireless screen with no code shows "Open to receive" when the service defaults to same
    // Wi-Fi, and "Create a pairing code" otherwise.
    Text(
        when {
            code == null && service.defaultsToSameWifi && state.mode == TransferMode.Wireless ->
                "Open to receive"
            code == null -> "Create a pairing code"
            listening && verified -> "Sender verified"
            listening -> "Ready to receive"
            else -> "Pair with the sender"
        },
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold
    )

    // A same-Wi-Fi code that is not listening reaches the third branch, telling the user the code
    // is spent.
    Text(
        when {
            listening && verified ->
                "Keep Quarilix open. The sender can now choose files and start the transfer."
            listening -> "Keep Quarilix open. Verified files will appear here automatically."
            sameWifi -> "This code is no longer listening. Create a new code for another transfer."
            else -> "The sender needs this code to prepare files for this transfer. Share it privately."
        },
        color = Muted
    )

    // "Start receiving" is checked first, so on a same-Wi-Fi default it shows even when there is
    // no code yet.
    ActionButton(
        when {
            state.mode == TransferMode.Wireless &&
                service.defaultsToSameWifi && !listening -> "Start receiving"
            code == null -> "Create pairing code"
            else -> "Create a new code"
        },
        onClick = remember(code, state, scope, service, alertVisible) {
            {
                // An existing code is never replaced directly; the dialog's confirm button handles
                // that. A code that no longer listens is replaced at once, as "Start receiving" says.
                if (code == null || state.mode == TransferMode.Wireless && service.defaultsToSameWifi && !listening) {
                    createCode(state, scope, service)
                } else {
                    alertVisible.value = true
                }
            }
        },
        enabled = state.busy == null,
        filled = code == null,
        modifier = Modifier.fillMaxWidth()
            .testTag("quarilixCreateCode"),
        symbol = Symbol.Link
    )

    // Everything below is hidden for a same-Wi-Fi code that has stopped listening, unless the last
    // notice is an error. For example, with sameWifi true, listening false and no error, only the
    // title, text and create button remain; with an error notice, only the retry button is added.
    if (code != null && !(sameWifi && !listening && state.notice?.error != true)) {

        // Only a listening same-Wi-Fi code hides the QR and the code text behind toggles; other
        // codes show them directly.
        if (sameWifi && listening) {
            // The QR toggle appears only when a QR generator was passed in.
            pairingQr?.let {
                ActionButton(
                    if (qrVisible.value) "Hide QR" else "Show QR",
                    onClick = remember(qrVisible) {
                        {
                            qrVisible.value = !qrVisible.value
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    filled = !qrVisible.value
                )
            }

            ActionButton(
                if (pairingCodeVisible.value) "Hide pairing code" else "Show pairing code",
                onClick = remember(pairingCodeVisible) {
                    {
                        pairingCodeVisible.value = !pairingCodeVisible.value
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                filled = false,
                symbol = Symbol.Link
            )
        }

        // The same condition as the toggle, so a same-Wi-Fi code shows its QR only after "Show QR"
        // is pressed.
        if (pairingQr != null && (!sameWifi || (listening && qrVisible.value))) {
            Text(
                "Scan with your phone\u2019s camera to open or install Quarilix.",
                color = Muted
            )
            // Cached per code and generator so the bitmap is not regenerated on every
            // recomposition.
            val qr = remember(code, pairingQr) {
                pairingQr("$PAIRING_PREFIX$code")
            }
            Image(
                bitmap = qr,
                contentDescription = "Pairing QR code",
                modifier = Modifier.size(196.dp)
            )
        }

        // Mirrors the QR rule, using the pairing-code toggle instead.
        if (!sameWifi || (listening && pairingCodeVisible.value)) {

        SelectionContainer {
            // Splits the code into groups of four for reading, for example "ABCDEFGHIJ" is shown
            // as "ABCD EFGH IJ". The last group may be shorter.
            Text(
                code.chunked(4).joinToString(" "),
                style = MaterialTheme.typography.displayLarge,
                fontWeight = FontWeight.SemiBold,
                color = Copper,
                letterSpacing = 1.sp
            )
        }

        // The message passed to state.run describes the work while it runs.
        ActionButton(
            "Copy pairing code",
            onClick = remember(state, scope, platform, code) {
                { state.run(scope, "Copying pairing code\u2026") { copyPairingCode(platform, code, state) } }
            },
            modifier = Modifier.fillMaxWidth()
                .testTag("quarilixCopyCode"),
            enabled = state.busy == null,
            filled = false,
            symbol = Symbol.Copy
        )

        ActionButton(
            "Copy pairing link",
            onClick = remember(state, scope, platform, code) {
                { state.run(scope, "Copying pairing link\u2026") { copyPairingLink(platform, code, state) } }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = state.busy == null,
            filled = false
        )
}

        // Shown for any cable code, whatever the same-Wi-Fi flags.
        if (state.mode == TransferMode.Cable) {
            Text(
                "When the cable copy is finished, choose the .quarilix packages to open the originals.",
                color = Muted
            )
        }

        // Codes that are not same-Wi-Fi need a manual receive step: choosing packages for cable,
        // or polling for files otherwise.
        if (!sameWifi) {
            ActionButton(
                if (state.mode == TransferMode.Cable) "Open packages" else "Check for files",
                onClick = remember(state, scope, platform, service, code, onReceipts) {
                    {
                        // The busy message follows the mode, in the same way as the button label.
                        state.run(scope, if (state.mode == TransferMode.Cable) "Waiting for file selection\u2026" else "Checking for files\u2026") {
                            // The mode is passed so receiveFiles can tell a cable package
                            // selection from a wireless check.
                            receiveFiles(state.mode, platform, service, code, state, onReceipts)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
                    .testTag("quarilixReceive"),
                enabled = state.busy == null,
                symbol = Symbol.Receive
            )
        } else if (state.notice?.error == true) {
            // For same-Wi-Fi codes this is the only receive action, and it appears only after an
            // error notice.
            ActionButton(
                "Retry opening files",
                onClick = remember(state, scope, service, code, onReceipts) {
                    { state.openLocal(scope, service, code, onReceipts) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.busy == null,
                symbol = Symbol.Receive
            )
        }
    }
}

// Replaces the code after the user agreed to stop receiving on the current one.
@Composable
private fun alertConfirmButton(
    alertVisible: MutableState<Boolean>,
    state: TransferScreenState,
    scope: CoroutineScope,
    service: QuarilixService,
) = TextButton(onClick = {
    alertVisible.value = false
    createCode(state, scope, service)
}) { Text("Stop receiving") }

/**
 * Closes the dialog and leaves the current code in place.
 */
@Composable
private fun alertDismissButton(alertVisible: MutableState<Boolean>) =
    TextButton(onClick = { alertVisible.value = false }) { Text("Cancel") }

// Creates a pairing code for the current mode and drops a received result of that same mode.
internal fun createCode(state: TransferScreenState, scope: CoroutineScope, service: QuarilixService) {
    // The whole creation runs inside state.run, under the given progress message.
    state.run(scope, "Creating a pairing code\u2026") {
        // Read once so the invite call, the keys entry and the output check all use the same mode.
        val mode = state.mode
        val code = if (mode == TransferMode.Cable) service.cableInvite() else service.wirelessInvite()
        // Adds or replaces the entry for this mode only; a code held for the other mode is kept.
        state.keys = state.keys + (mode to code)
        // A result from an earlier receive in this mode belongs to the old code, so it is cleared.
        // Send results and results of the other mode stay.
        if (state.output?.direction == Direction.Receive && state.output?.mode == mode) {
            state.output = null
        }
    }
}

/**
 * Lists the files of one transfer result under a heading that depends on its direction. Each row
 * can open its file, and a save action is offered unless a sent package is already in the cable
 * directory.
 */
@Composable
internal fun ResultFiles(
    platform: TransferPlatform,
    state: TransferScreenState,
    scope: CoroutineScope,
    result: TransferOutput,
) {
    HorizontalDivider(color = Line)
    Text(
        if (result.direction == Direction.Send) "Encrypted packages" else "Original files",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
    for (file in result.files) {
        // Keyed by path so each row's composition stays with its file when the list changes.
        key(file.path) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Rows are clickable only while nothing is busy; a click opens the file through
                // state.openFile.
                TransferFileRow(platform, file, state.busy == null) { state.openFile(scope, platform, it) }
                // Sent packages with a cable directory only get a note, because they can be copied
                // from there.
                if (result.direction == Direction.Send && platform.cableDirectory != null) {
                    Text(
                        "Ready to copy from Quarilix",
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Received files always reach this branch, as do sent packages when there is
                    // no cable directory.
                    ActionButton(
                        if (result.direction == Direction.Send) "Save package" else "Save file",
                        {
                            // The same save helper serves sent packages and received files.
                            state.run(scope, "Waiting for save location\u2026") {
                                saveReceivedFile(platform, file, state)
                            }
                        },
                        enabled = state.busy == null,
                        filled = false,
                        symbol = Symbol.Receive,
                    )
                }
            }
        }
    }
}
