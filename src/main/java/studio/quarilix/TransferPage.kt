/*
 * Lays out the transfer screen: a header whose text and style depend on reciprocal mode, the
 * paired code, the file selection and receiver verification, then the pairing panel and, outside
 * reciprocal mode, the transfer-mode panel, placed side by side or stacked by width. ConnectPanel
 * picks between PIN pairing steps and the shared TransferPageContent. In the PIN steps, its
 * buttons hand the typed PIN or an approval to the platform's local network and cancel through the
 * screen state, while pinPairing drives which step is drawn.
 */
package studio.quarilix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Header, pairing panel and, outside reciprocal mode, transfer panel. Reciprocal mode counts as
 * paired only once pairedCode is set.
 */
@Composable
internal fun TransferPage(
    platform: TransferPlatform,
    service: QuarilixService,
    state: TransferScreenState,
    scope: CoroutineScope,
    pairingQr: ((String) -> ImageBitmap)?,
    nearbyState: NearbyDiscoveryState?,
    verification: ReceiverVerification?,
    onScanPairingQr: (() -> Unit)?,
    onReceipts: (List<Receipt>) -> Unit,
    reciprocalMode: Boolean = false,
    pairedCode: String? = null,
    pinPairing: PinPairingState = PinPairingState.Idle,
    connectAccessory: (@Composable () -> Unit)? = null,
) {
    // A paired code alone means connected. For example, reciprocal mode with code "x" and no
    // selected files gives "Connected to" plus the peer name, or "Device connected" when peerName
    // is null; selecting one file switches the heading to "Ready to send".
    val drivesTransfer = reciprocalMode && pairedCode != null
    val readyToSend = drivesTransfer && state.selectedFiles.isNotEmpty()
    // Branch order matters: a ready selection outranks the connection title, and verification only
    // shapes the title outside reciprocal mode.
    val heading = when {
        readyToSend -> "Ready to send"
        drivesTransfer -> state.peerName?.let { "Connected to $it" } ?: "Device connected"
        reciprocalMode -> "Nearby devices"
        verification == ReceiverVerification.Verified -> "Receiver verified"
        // Any non-null verification other than Verified lands here, so only Verified gets its own
        // title.
        verification != null -> "Pairing handoff"
        state.direction == Direction.Send -> "Share"
        else -> "Receive"
    }
    // Verification never changes this line, so outside reciprocal mode it is always the same
    // prompt.
    val description = when {
        readyToSend -> "Tap a file to preview it before sending."
        drivesTransfer ->
            "You can both send and receive files on this connection."
        reciprocalMode -> "Select a device to connect and share in both directions."
        else -> "Open Quarilix on both devices."
    }
    // While PIN pairing is in any state other than Idle or Failed, reciprocal mode without a code
    // shows no header at all.
    if (reciprocalMode && pairedCode == null &&
        (pinPairing == PinPairingState.Idle || pinPairing is PinPairingState.Failed)
    ) {
        // This unpaired header uses a larger 33sp title with no heading semantics, unlike the 29sp
        // paired header below.
        Column(
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = heading,
                fontSize = 33.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-1.155).sp,
                lineHeight = 36.sp
            )
            Text(
                text = description,
                fontSize = 14.sp,
                color = Muted,
                lineHeight = 17.sp
            )
        }
        // The accessory is hidden while a receiver verification is in progress.
        if (verification == null) connectAccessory?.invoke()
    } else if (pairedCode != null && reciprocalMode) {
        Column(
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Heading semantics let screen readers jump straight to the connection title.
            Text(
                text = heading,
                modifier = Modifier.semantics { heading() },
                color = Ink,
                fontSize = 29.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.8).sp,
                lineHeight = 36.sp
            )
            Text(
                text = description,
                fontSize = 14.sp,
                color = Muted,
                lineHeight = 17.sp
            )
        }
    } else if (!reciprocalMode) {
        // This branch also covers the case where pairedCode is set outside reciprocal mode, since
        // the previous branch needs both conditions.
        PageTitle(heading, description)
    }
    // Built once as a lambda so both the reciprocal path and either width layout pass ConnectPanel
    // the same arguments.
    val pairingContent: @Composable () -> Unit = {
        ConnectPanel(
            platform = platform,
            service = service,
            state = state,
            verification = verification,
            pairingQr = pairingQr,
            scope = scope,
            onScanPairingQr = onScanPairingQr,
            onReceipts = onReceipts,
            nearbyState = nearbyState,
            pinPairing = pinPairing,
            pairedCode = pairedCode,
        )
    }
    // Reciprocal mode shows only the pairing content, without the side panel.
    if (reciprocalMode) {
        pairingContent()
        // Returning here keeps reciprocal mode from composing TransferModeContent.
        return
    }
    val transferContent: @Composable () -> Unit = {
        TransferModeContent(
            state = state,
            platform = platform,
            service = service,
        )
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Below 560 dp the panels stack. Above it, the transfer panel is fixed at 426 dp and the
        // pairing panel gets what remains, capped at 430 dp. At 600 dp that leaves 600 - 426 - 24
        // = 150 dp; the cap is reached at 880 dp.
        if (maxWidth >= 560.dp) {
            // Centring lines up panels of unequal height along their middles rather than their
            // tops.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Box(modifier = Modifier.widthIn(max = 430.dp).weight(1f)) {
                    pairingContent()
                }
                Box(modifier = Modifier.width(426.dp)) {
                    transferContent()
                }
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // When stacked, pairing comes first so the connect steps sit above the mode guide.
                pairingContent()
                transferContent()
            }
        }
    }
}

// The Connect panel: the PIN steps while PIN pairing runs, otherwise the transfer controls, which
// turn into the two-way view once a same-Wi-Fi peer is paired.
@Composable
private fun ConnectPanel(
    platform: TransferPlatform,
    service: QuarilixService,
    state: TransferScreenState,
    verification: ReceiverVerification?,
    pairingQr: ((String) -> ImageBitmap)?,
    scope: CoroutineScope,
    onScanPairingQr: (() -> Unit)?,
    onReceipts: (List<Receipt>) -> Unit,
    nearbyState: NearbyDiscoveryState?,
    pinPairing: PinPairingState,
    pairedCode: String?,
) {
    // May be null; the submit, approve and cancel actions below then reach no network, because of
    // the safe calls.
    val network = platform.localNetwork
    // Same Idle-or-Failed test as the header in TransferPage, so the header and the regular
    // content appear and disappear together.
    if (pinPairing == PinPairingState.Idle || pinPairing is PinPairingState.Failed) {
        Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
            (pinPairing as? PinPairingState.Failed)?.let { Text(it.message, color = ErrorInk) }
            // Here pairedCode serves both as the connected flag and as the target, and connecting
            // is fixed at false, so a paired peer gets the full connected view with its intro card
            // and idle notice.
            TransferPageContent(verification, pairedCode != null, service, state, pairedCode, false, platform, scope, pairingQr, onScanPairingQr, nearbyState, onReceipts)
        }
        return
    }
    // Keyed on pinPairing, so any change to that value, compared by equality, clears the typed
    // PIN; a new EnterPin with fewer attempts left therefore starts empty.
    var pin by remember(pinPairing) { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        when (pinPairing) {
            is PinPairingState.EnterPin -> {
                Text("Enter the PIN shown on ${pinPairing.deviceName}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(pin, { pin = it }, Modifier.fillMaxWidth().testTag("quarilixPairingPin"), label = { Text("PIN") }, supportingText = { Text("${pinPairing.attemptsRemaining} attempts left") }, singleLine = true)
                // A PIN of only spaces keeps the button disabled, but a non-blank PIN is submitted
                // exactly as typed, without trimming.
                Button({ network?.submitPairingPin(pin) }, Modifier.fillMaxWidth(), enabled = pin.isNotBlank(), content = PairingSlotContent.connectButtonText)
                CardSection(content = PairingSlotContent.needOtherPinContent)
            }
            is PinPairingState.Confirm -> {
                Text("Enter this PIN on the other device", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text(pinPairing.pin, style = MaterialTheme.typography.displayLarge, fontWeight = FontWeight.SemiBold, letterSpacing = 4.sp)
            }
            else -> {
                // Every state other than EnterPin and Confirm falls here; only Hosting supplies
                // its own message, and the rest show the generic waiting line.
                RadarPulse(active = true)
                Text((pinPairing as? PinPairingState.Hosting)?.message ?: "Waiting for the other device…", color = Muted)
            }
        }
        // AwaitingApproval shows the radar and waiting text from the branch above plus this
        // approve button, while Confirm pairs it with the displayed PIN.
        if (pinPairing is PinPairingState.Confirm || pinPairing == PinPairingState.AwaitingApproval) {
            Button({ network?.approvePinPairing() }, Modifier.fillMaxWidth(), content = PairingSlotContent.connectButtonText)
        }
        // Cancel is offered in every PIN step and passes the network through even when it is null,
        // leaving the null case to cancelPinConnection.
        TextButton({ state.cancelPinConnection(network) }, content = PairingSlotContent.cancelConnectionButtonText)
    }
}
