/*
 * Builds the sender's pairing area and always finishes with FileSendControls. The nearby branch
 * runs only when the platform offers nearby discovery, the service defaults to same Wi-Fi and the
 * mode is Wireless. That branch shows discovery, QR, manual-code and PIN actions, and keeps its
 * dialog flags, draft code and chosen device in remembered local state. Otherwise a plain text
 * field edits state.senderCode directly. Both branches hand their result to the shared
 * TransferScreenState, and FileSendControls then reads state.senderCode and the caller's
 * verification.
 */
package studio.quarilix

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Send controls: the nearby-discovery panel, the pairing-code entry, the receiver
// verification message and the same-network confirmation dialog.
@Composable
internal fun SendControls(
    platform: TransferPlatform,
    service: QuarilixService,
    state: TransferScreenState,
    scope: CoroutineScope,
    nearbyState: NearbyDiscoveryState?,
    verification: ReceiverVerification?,
    onScanPairingQr: (() -> Unit)?,
    onReceipts: (List<Receipt>) -> Unit,
) {
    // Copying the property into a local val lets the null check smart-cast it, so the lambdas
    // below can use a non-null discovery object.
    val availableNearbyDiscovery = platform.nearbyDiscovery
    if (availableNearbyDiscovery != null && service.defaultsToSameWifi && state.mode == TransferMode.Wireless) {
        // Holds the name of a radar device that had no PIN peer. It is set only by the device
        // dialog's Connect button and cleared only by "Use a different receiver".
        var senderCodePrompt by remember { mutableStateOf<String?>(null) }
        var manualCode by remember { mutableStateOf("") }
        var showSenderCodeDialog by remember { mutableStateOf(false) }
        var selectedDevice by remember { mutableStateOf<String?>(null) }
        val clipboard = LocalClipboardManager.current
        // Each action below is enabled only while no operation is running (state.busy is null).
        val idle = state.busy == null
        // A null verification means no receiver check has started, so the pairing options are
        // offered. Any other value replaces them with a status line and a reset button.
        if (verification == null) {
            CardSection(accent = true, content = PairingSlotContent.bothDirectionsCardContent)
            // When nearbyState is null, an empty default state is drawn. Tapping a device only
            // records its name, which opens the confirmation dialog further down.
            NearbyRadar(
                discovery = nearbyState ?: NearbyDiscoveryState(),
                enabled = idle,
                onDevice = { selectedDevice = it },
                onEnable = {
                    state.run(scope, "Requesting local network access…") { requestNearbyAccess(availableNearbyDiscovery) }
                },
                onRetry = availableNearbyDiscovery::start,
            )
            // The prompt names the device confirmed in the device dialog when no PIN peer with
            // that name existed.
            senderCodePrompt?.let {
                Text("Confirm $it using the code shown on its Receive screen.", color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
            if (onScanPairingQr != null) {
                ActionButton("Scan receiver QR", onScanPairingQr, Modifier.fillMaxWidth(), idle, false)
            }
            ActionButton("Enter pairing code", {
                // The dialog edits a copy of the current code. Connect pairs with the device
                // whose code it holds; Cancel or dismiss leaves everything unchanged.
                manualCode = state.senderCode
                showSenderCodeDialog = true
            }, Modifier.fillMaxWidth(), idle, false, symbol = Symbol.Link)
            // This button is also disabled while state.preparingPin is true, so a PIN preparation
            // already under way cannot be started a second time from here.
            ActionButton("Show my code", { state.startPinConnection(scope, service) }, Modifier.fillMaxWidth(), idle && !state.preparingPin, false)
        } else {
            Text(
                when (verification) {
                    ReceiverVerification.Checking -> "Checking that the receiver holds this pairing code…"
                    ReceiverVerification.Verified -> "The receiver answered securely. Choose or review your files, then send."
                    ReceiverVerification.Unavailable -> "The receiver did not answer the connection check. Keep Receive open or try sending if it uses an older version of Quarilix."
                },
                color = if (verification == ReceiverVerification.Unavailable) ErrorInk else Muted,
            )
            // The reset clears only the code, the notice and the local prompt. Verification comes
            // from the caller, so this branch stays on screen until that value becomes null again.
            ActionButton("Use a different receiver", {
                state.senderCode = ""
                state.notice = null
                senderCodePrompt = null
            }, Modifier.fillMaxWidth(), idle, false)
        }

        if (showSenderCodeDialog) {
            // A code that throws while being checked counts as not on the same network, so
            // "Connect" stays disabled instead of failing composition. This check runs again on every
            // recomposition, so the button tracks each edit.
            val usesSameNetwork = runCatching { service.usesSameWifi(manualCode) }.getOrDefault(false)
            AlertDialog(
                onDismissRequest = { showSenderCodeDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            state.connectPeer(scope, service, pairingValue(manualCode))
                            showSenderCodeDialog = false
                        },
                        enabled = usesSameNetwork,
                        content = PairingSlotContent.connectButtonText,
                    )
                },
                dismissButton = {
                    TextButton(onClick = { showSenderCodeDialog = false }, content = PairingSlotContent.cancelConnectDialogButtonText)
                },
                title = PairingSlotContent.enterPairingCodeTitle,
                text = {
                    Column {
                        OutlinedTextField(
                            value = manualCode,
                            onValueChange = { manualCode = it },
                            modifier = Modifier.fillMaxWidth().testTag("quarilixSenderCode"),
                            label = PairingSlotContent.codeFromOtherDeviceTitle,
                            maxLines = 3,
                        )
                        // Paste replaces the whole draft with the clipboard text. An empty or
                        // non-text clipboard leaves the draft as it was.
                        TextButton(onClick = { clipboard.getText()?.text?.let { manualCode = it } }, content = PairingSlotContent.pasteCodeButtonText)
                    }
                },
            )
        }
        // The peer is matched by exact name. If two pin peers share a name, the first one in the
        // list is used. If none matches, peer is null and Connect falls back to the code prompt.
        selectedDevice?.let { name ->
            val peer = nearbyState?.pinPeers?.firstOrNull { it.name == name }
            AlertDialog(
                onDismissRequest = { selectedDevice = null },
                confirmButton = {
                    Button(onClick = {
                        selectedDevice = null
                        // A device without PIN pairing is confirmed with its code instead.
                        if (peer != null) state.startPinConnection(scope, service, peer) else senderCodePrompt = name
                    }, content = PairingSlotContent.connectButtonText)
                },
                dismissButton = { TextButton(onClick = { selectedDevice = null }, content = PairingSlotContent.cancelButtonText) },
                title = PairingSlotContent.selectDeviceTitle,
                text = { Text(name) },
            )
        }
    } else {
        Text("Pair with the receiver", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        // The instruction names the receive mode through service.modeLabel, so it follows
        // whichever TransferMode is current.
        Text("On the receiving device, open Quarilix, choose ${service.modeLabel(state.mode)} → Receive, and create a pairing code.", color = Muted)
        // Each edit writes straight into state.senderCode and clears any notice, so a stale
        // message never sits beside a changed code. The field is locked while an operation is
        // busy.
        OutlinedTextField(state.senderCode, { state.senderCode = it; state.notice = null }, Modifier.fillMaxWidth().testTag("quarilixSenderCode"), enabled = state.busy == null, label = { Text("Pairing code") }, placeholder = { Text("Receiver pairing code") }, maxLines = 3, shape = RoundedCornerShape(13.dp))
    }
    // FileSendControls runs after both branches and receives state.senderCode explicitly. Whatever
    // either branch last wrote to that code is what the file-sending controls see.
    FileSendControls(
        platform,
        service,
        state,
        scope,
        state.senderCode,
        verification,
        onReceipts,
    )
}
