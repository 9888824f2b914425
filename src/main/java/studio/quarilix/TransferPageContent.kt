/*
 * Builds the transfer screen as one column from the shared TransferScreenState. Mode and direction
 * toggles appear first, then one body picked in order: the connected file card, send controls or
 * receive controls. A spinner row, a notice banner and any result files follow. Those trailing
 * rows depend only on the state's busy, progress, notice and output fields. The scope and
 * callbacks are handed on unchanged to the child composables.
 */
package studio.quarilix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
@Suppress("LongParameterList")
internal fun TransferPageContent(
    verification: ReceiverVerification?,
    connected: Boolean,
    service: QuarilixService,
    state: TransferScreenState,
    target: String?,
    connecting: Boolean,
    platform: TransferPlatform,
    scope: CoroutineScope,
    pairingQr: ((String) -> ImageBitmap)?,
    onScanPairingQr: (() -> Unit)?,
    nearbyState: NearbyDiscoveryState?,
    onReceipts: (List<Receipt>) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        // The mode toggle appears only before any connection or verification exists, and it is
        // disabled while busy holds a message, so the mode cannot change during an operation.
        if (verification == null && !connected) {
            // Labels come from service.modeLabel for each TransferMode entry, and the active one
            // is the label of state.mode; selectModeByLabel maps the picked label back into state.
            ToggleRow(TransferMode.entries.map(service::modeLabel), service.modeLabel(state.mode), enabled = state.busy == null) { label ->
                selectModeByLabel(state, service, label)
            }
        }
        // Same visibility rule as the mode toggle; "Share" maps to Direction.Send and any other
        // label to Direction.Receive.
        if (!connected && verification == null) {
            ToggleRow(
                items = listOf("Share", "Receive"),
                active = if (state.direction == Direction.Send) "Share" else "Receive",
                enabled = state.busy == null
            ) { label -> state.selectDirection(if (label == "Share") Direction.Send else Direction.Receive) }
        }

        when {
            // Branches are tested in order, so a live connection wins over the direction: when
            // connected with direction Receive, the file card is still shown instead of
            // ReceiveControls.
            connected -> {
                // Without a target the file card is skipped.
                if (target != null) {
                    // While connecting is true, the peer card, intro text and idle hint are
                    // hidden, leaving only FileSendControls inside the card.
                    if (!connecting) ConnectedDevicesCard(state.peerName)
                    CardSection {
                        if (!connecting) {
                            Box(Modifier.size(40.dp).background(BlueWash, RoundedCornerShape(13.dp)), contentAlignment = Alignment.Center) {
                                Glyph(Symbol.Files, Modifier.size(19.dp), Cobalt)
                            }
                            Text("Ready when you are", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text(
                                "Select photos, videos or documents. Incoming files appear here automatically.",
                                color = Muted,
                                fontSize = 14.sp,
                                lineHeight = 17.sp
                            )
                        }
                        FileSendControls(
                            platform,
                            service,
                            state,
                            scope,
                            target,
                            null,
                            onReceipts,
                            true
                        )
                    }
                    if (!connecting) Text("Disconnects after 5 minutes idle", color = Muted, fontSize = 12.sp)
                }
            }
            // Reached only when not connected; the send side gets nearby discovery, verification
            // and the QR scan callback, while the receive side gets the QR image builder instead.
            state.direction == Direction.Send -> SendControls(
                platform,
                service,
                state,
                scope,
                nearbyState,
                verification,
                onScanPairingQr,
                onReceipts
            )

            else -> ReceiveControls(platform, service, state, scope, pairingQr, onReceipts)
        }

        // The busy indicator is only shown while no progress is being reported.
        state.busy?.takeIf { state.progress == null }?.let { message ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp).semantics { liveRegion = LiveRegionMode.Polite },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner sits beside the busy message, and the polite live region lets screen
                // readers announce each new message.
                CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp)
                Text(message, color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The error flag picks the banner colours: ErrorWash with ErrorInk for errors, and
        // BlueWash with Ink otherwise.
        state.notice?.let { notice ->
            Text(
                notice.message,
                modifier = Modifier.fillMaxWidth().background(if (notice.error) ErrorWash else BlueWash, RoundedCornerShape(11.dp)).padding(horizontal = 12.dp, vertical = 10.dp).semantics { liveRegion = LiveRegionMode.Polite },
                color = if (notice.error) ErrorInk else Ink,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // A result is shown only if its mode equals the current mode and, unless connected, its
        // direction equals the current one. For example, switching from Send to Receive while
        // disconnected hides a Send result; it is not shown again until its direction is selected
        // again.
        state.output?.let { output ->
            if (output.mode == state.mode && (connected || output.direction == state.direction)) ResultFiles(platform, state, scope, output)
        }
    }
}
