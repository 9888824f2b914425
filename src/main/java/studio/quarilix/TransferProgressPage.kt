/*
 * Draws the active-transfer screens in Compose: one for a transfer driven by TransferScreenState
 * and TransferProgress, and a simpler one for IncomingWireProgress. The main page turns the state
 * into a status title, then shows either a delivered card or a progress card, the list of file
 * rows, and one closing action. Both pages build their progress card with the private
 * ProgressSummary, which uses ProgressLine and ProgressMetric. Preview errors reported by file
 * rows are kept in remembered local state. On the main page, closing a finished send can also
 * trigger onSuccessfulSendExit, but only after dismissProgress runs and only for the session the
 * page was showing.
 */
package studio.quarilix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the page from state and progress on each recomposition. The only local state is
 * previewError. The close button changes its label and callback depending on whether the transfer
 * is busy, failed, completed over cable or delivered.
 */
@Composable
internal fun TransferProgressPage(
    platform: TransferPlatform,
    state: TransferScreenState,
    progress: TransferProgress,
    scope: CoroutineScope,
    onSuccessfulSendExit: (() -> Unit)? = null,
    twoWaySession: Boolean = false,
) {
    // Only the "android" platform kind gets the phone header, the action tray and the delivered
    // view.
    val phoneLayout = platform.kind == "android"
    val busy = state.busy != null
    // Notices not flagged as errors are ignored here, so an informational notice does not switch
    // the page into the failed look.
    val error = state.notice?.takeIf { it.error }
    // Filled by StatusRow through onError. Nothing in this page resets it, so the last message
    // stays under the list.
    var previewError by remember { mutableStateOf<String?>(null) }
    // Branch order sets priority: an error beats completion, and completion beats direction and
    // mode. For example, an unfinished cable send shows "Preparing files" even when the phase
    // reads "Connecting to receiver".
    val status = when {
        error != null -> "Transfer interrupted"
        progress.isComplete -> "Transfer complete"
        state.direction == Direction.Receive -> "Receiving files"
        state.mode == TransferMode.Cable -> "Preparing files"
        progress.phase == "Connecting to receiver" -> "Connecting to receiver"
        else -> "Sending files"
    }
    // The delivered view needs all of these at once, so a non-phone layout or a cable transfer
    // always gets the percentage card, even when finished.
    val delivered = phoneLayout && progress.isComplete && !busy && error == null &&
        state.mode == TransferMode.Wireless
    Box(modifier = Modifier.fillMaxSize().testTag("quarilixActiveTransfer"), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth().fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
        ) {
            if (phoneLayout) {
                PhoneHeader(title = if (delivered) "Delivered" else "Transfer")
            }
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 20.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(13.dp),
            ) {
                // Network byte counts take precedence when present. Otherwise the processed counts
                // are used, and the label reads "Processed" rather than "Transferred".
                val completed = progress.networkCompletedBytes ?: progress.completedBytes
                val total = progress.networkTotalBytes ?: progress.totalBytes
                val completedLabel = if (progress.networkTotalBytes == null) "Processed" else "Transferred"
                val remaining = total - completed
                // An ETA is shown only while a transfer is running without error. Minutes round
                // up: 61 s gives (61+59)/60 = 2 min, 60 s gives 1 min, and 45 s stays "45 s left".
                // A null etaSeconds gives "Estimating time".
                val eta = if (busy && error == null && !progress.isComplete) {
                    progress.etaSeconds?.let { eta ->
                        if (eta < 60) "$eta s left" else "${(eta + 59) / 60} min left"
                    } ?: "Estimating time"
                } else {
                    null
                }
                if (delivered) {
                    // A non-empty progressSources marks the transfer as outgoing, which picks the
                    // sender or receiver wording.
                    DeliveredSummary(progress.files.size, readableSize(completed), outgoing = state.progressSources.isNotEmpty())
                } else {
                    // On failure the status line shows the error message instead of the current
                    // phase.
                    ProgressSummary(
                        title = status,
                        status = error?.message ?: progress.phase,
                        percent = progress.percent,
                        fraction = progress.fraction,
                        completed = readableSize(completed),
                        completedLabel = completedLabel,
                        remaining = readableSize(remaining),
                        eta = eta,
                        failed = error != null,
                        speed = progress.networkBytesPerSecond?.let { "${readableSize(it)}/s" },
                    )
                }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    Text("Files", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text("${progress.files.size} selected", color = Cobalt, style = MaterialTheme.typography.bodySmall)
                }
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Rows are keyed by file id so each row's state follows its file when the list
                    // changes. LazyColumn rejects duplicate keys, so ids must be unique within
                    // progress.files.
                    items(progress.files, key = { it.id }) { file ->
                        StatusRow(file, state, platform, busy, scope, completedRow = delivered, onError = { previewError = it })
                    }
                }
                // The two-way hint is hidden whenever an error notice is shown.
                if (twoWaySession && error == null) {
                    Text(
                        if (delivered) "Either device can send another file." else "Connection is active · Either device can send files.",
                        color = Cobalt,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                previewError?.let {
                    Text(it, color = ErrorInk, style = MaterialTheme.typography.bodySmall)
                }
            }
            val cableSend = error == null && state.mode == TransferMode.Cable && state.direction == Direction.Send
            // Being busy takes precedence, so a running transfer always offers cancel. "Open
            // files" appears only for a delivered transfer with no outgoing sources.
            val actionLabel = when {
                busy -> "Cancel transfer"
                error != null -> "Back to transfer"
                cableSend && phoneLayout -> "Continue to USB drive"
                delivered && state.progressSources.isEmpty() -> "Open files"
                else -> "Done"
            }
            // Only a completed outgoing wireless send reports a successful exit.
            val canSendAgain = error == null && progress.isComplete && state.progressSources.isNotEmpty() &&
                state.direction == Direction.Send && state.mode == TransferMode.Wireless
            // The identity check runs before dismissProgress. That ties the success callback to
            // the progress object this page was drawn from, not to whatever state holds
            // afterwards.
            val finish = {
                val completedSession = state.progress === progress
                state.dismissProgress()
                if (canSendAgain && completedSession) onSuccessfulSendExit?.invoke()
            }
            // A running transfer closes through cancelOrDismiss and never reaches finish, so
            // onSuccessfulSendExit cannot fire mid-transfer.
            val closeAction: () -> Unit = when {
                busy -> state::cancelOrDismiss
                else -> finish
            }
            // Declared once so the phone tray and the plain layout share the same label, action
            // and test tag.
            @Composable
            fun CloseButton() {
                // The button is outlined while busy, for cancelling, and filled otherwise.
                ActionButton(
                    label = actionLabel,
                    onClick = closeAction,
                    modifier = Modifier.fillMaxWidth().testTag("quarilixCloseActiveTransfer"),
                    filled = !busy,
                )
            }
            if (phoneLayout) {
                PhoneActionTray {
                    CloseButton()
                    // Offered only on a phone, for a delivered incoming transfer, in a two-way
                    // session.
                    if (delivered && twoWaySession && state.progressSources.isEmpty()) {
                        ActionButton(
                            label = "Send something back",
                            onClick = state::sendAnother,
                            modifier = Modifier.fillMaxWidth(),
                            filled = false,
                        )
                    }
                }
            } else {
                CloseButton()
            }
        }
    }
}

/**
 * Shows a file name next to a thumbnail built with no source and encrypted set to false. Long
 * names stop at two lines with an ellipsis.
 */
@Composable
fun PendingFilePreview(name: String) {
    val shape = RoundedCornerShape(13.dp)
    Row(
        modifier = Modifier.fillMaxWidth().background(SurfaceWhite, shape).border(1.dp, Line, shape).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FileThumbnail(null, 48.dp, encrypted = false)
        Text(name, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The fraction is read through a lambda and converted to Float without clamping, so callers supply
 * a value in the 0 to 1 range. The empty drawStopIndicator lambda draws nothing at the track end.
 */
@Composable
internal fun ProgressLine(
    fraction: Double,
    modifier: Modifier,
    tint: Color = Cobalt,
) {
    LinearProgressIndicator(
        progress = { fraction.toFloat() },
        modifier = modifier.fillMaxWidth(),
        color = tint,
        trackColor = BlueWash,
        drawStopIndicator = {},
    )
}

/**
 * A card with a status pill, a large percentage with an optional ETA, a bar, byte metrics and a
 * status line. The failed flag switches the pill and status text to the error colours.
 */
@Composable
private fun ProgressSummary(
    title: String,
    status: String,
    percent: Int,
    fraction: Double,
    completed: String,
    completedLabel: String,
    remaining: String,
    eta: String?,
    failed: Boolean = false,
    speed: String? = null,
) {
    CardSection(modifier = Modifier.testTag("quarilixTransferProgress")) {
        Text(
            title,
            color = if (failed) ErrorInk else Cobalt,
            fontWeight = FontWeight.Medium,
            fontSize = 12.sp,
            modifier = Modifier.background(if (failed) ErrorWash else BlueWash, CircleShape)
                .padding(horizontal = 10.dp, vertical = 5.dp),
        )
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Text("$percent%", color = Ink, fontSize = 49.sp, lineHeight = 55.sp, letterSpacing = (-1.3).sp, fontWeight = FontWeight.Bold)
            eta?.let { Text(it, color = Muted, fontSize = 14.sp, modifier = Modifier.padding(bottom = 5.dp)) }
        }
        ProgressLine(
            fraction = fraction,
            modifier = Modifier.height(6.dp).testTag("quarilixOverallTransferProgress"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            ProgressMetric(completed, completedLabel, Modifier.weight(1f))
            ProgressMetric(remaining, "Remaining", Modifier.weight(1f))
            // With a speed there are three equal-width columns, otherwise two, because each metric
            // has weight 1.
            speed?.let { ProgressMetric(it, "Avg. speed", Modifier.weight(1f)) }
        }
        // A polite live region lets accessibility services announce phase or error changes without
        // interrupting.
        Text(
            status,
            color = if (failed) ErrorInk else Muted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}

/**
 * Completion card. For example, one incoming file reads "1 file is ready to open." and three
 * outgoing files read "3 files are ready on the other device."
 */
@Composable
private fun DeliveredSummary(fileCount: Int, size: String, outgoing: Boolean) {
    CardSection {
        Box(
            modifier = Modifier.size(62.dp).background(Color(0xFFE1F5ED), RoundedCornerShape(21.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Glyph(Symbol.Shield, Modifier.size(25.dp), Color(0xFF087052))
        }
        Text(if (outgoing) "All files delivered" else "Files received", color = Ink, fontSize = 29.sp, lineHeight = 35.sp, fontWeight = FontWeight.Bold)
        Text(
            "${if (fileCount == 1) "1 file is" else "$fileCount files are"}${if (outgoing) " ready on the other device." else " ready to open."}",
            color = Muted,
            fontSize = 14.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Text(size, color = Ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Text(
                "Completed",
                color = Color(0xFF087052),
                fontSize = 11.sp,
                modifier = Modifier.background(Color(0xFFE1F5ED), CircleShape).padding(horizontal = 9.dp, vertical = 5.dp),
            )
        }
    }
}

/**
 * Stacks a value over a label. The caller's modifier carries the row weight.
 */
@Composable
private fun ProgressMetric(value: String, label: String, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(value, color = Ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(label, color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A receive-only page built straight from wire progress. It has no file list and no dismissal
 * logic, and its one button calls onStop.
 */
@Composable
fun IncomingProgressPage(
    progress: IncomingWireProgress,
    onStop: () -> Unit,
    stopLabel: String = "Stop receiving",
    phone: Boolean = false,
) {
    // A zero or negative total gives 0.0 rather than dividing by zero. Clamping keeps overshoot in
    // range: 750 of 1000 gives 0.75, and 1200 of 1000 gives 1.0.
    val fraction = if (progress.totalBytes > 0L) {
        (progress.receivedBytes.toDouble() / progress.totalBytes).coerceIn(0.0, 1.0)
    } else {
        0.0
    }
    Box(
        modifier = Modifier.fillMaxSize().testTag("quarilixActiveIncomingTransfer"),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 640.dp)
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            if (phone) PhoneHeader("Receiving")
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(13.dp),
            ) {
                // Truncates rather than rounds, so 0.999 shows 99% until the fraction reaches
                // exactly 1.0.
                val percent = (fraction * 100).toInt()
                // Unlike the main page, the ETA always stays in seconds and is shown even without
                // a value to wait for. The failed and speed parameters keep their defaults, so
                // there is no error styling and no speed column.
                ProgressSummary(
                    "Receiving files",
                    "The file becomes available after verification.",
                    percent,
                    fraction,
                    readableSize(progress.receivedBytes),
                    "Received",
                    readableSize(progress.totalBytes - progress.receivedBytes),
                    progress.etaSeconds?.let { "$it s left" },
                )
            }
            // Held as a lambda so the same button can go inside PhoneActionTray or stand alone.
            val stopButton: @Composable () -> Unit = {
                ActionButton(stopLabel, onClick = onStop, modifier = Modifier.fillMaxWidth(), filled = false)
            }
            if (phone) PhoneActionTray { stopButton() } else stopButton()
        }
    }
}
