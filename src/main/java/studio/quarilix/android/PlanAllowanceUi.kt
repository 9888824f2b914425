/*
 * Builds a Compose card that shows this device's Wi-Fi sending allowance. PlanAllowanceCard reads
 * the AllowanceState from an AndroidAllowance and picks a title and message for each state. It
 * hands the Available case to AllowanceUsage, which formats the bytes, the progress and the reset
 * time for each plan. AllowanceAmount and AllowanceBody are the shared pieces, and AllowanceBody
 * can mark text so accessibility services read it aloud. User actions leave the card only through
 * callbacks, and the sending, rewarding and rewardPending flags disable buttons while work is in
 * progress.
 */
package studio.quarilix.android

import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.time.Instant
import java.util.Date

@Composable
fun PlanAllowanceCard(
    allowance: AndroidAllowance, linkedPlan: DevicePlan?, isLinked: Boolean,
    rewardAd: TransferRewardAd? = null, onReward: (TransferRewardAd) -> Unit = {},
    onRefresh: () -> Unit = {}, heading: String = "Current plan", onShowPlans: () -> Unit
) {
    val state = allowance.state
    val snapshot = (state as? AllowanceState.Available)?.snapshot
    // The title comes from the first source that is present: the snapshot's plan title, then the
    // linked plan's title, then a fallback for the state. For example, Disabled with isLinked
    // false shows "Guest access". The else branch covers Checking.
    val name = snapshot?.plan?.title
        ?: linkedPlan?.title
        ?: when (state) { AllowanceState.Disabled -> if (isLinked) "Free" else "Guest access"; AllowanceState.LinkRequired -> "Guest access"; AllowanceState.Unavailable -> "Allowance unavailable"; else -> "Checking allowance…" }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(19.dp), color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Column(Modifier.heightIn(min = 130.dp).padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // Only the header, the title and the state text open the plan comparison. The buttons
            // below sit outside this Column, so tapping them never also fires onShowPlans.
            Column(
                Modifier.fillMaxWidth().clickable(
                    role = Role.Button, onClickLabel = "Compare Quarilix plans", onClick = onShowPlans
                ),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text(heading.uppercase(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, letterSpacing = .35.sp, lineHeight = 14.sp)
                    // When a snapshot exists, the plan name appears in this chip and the large
                    // title below is skipped, so the name is never shown twice.
                    if (snapshot != null) Text("${snapshot.plan.title}  ›",
                        Modifier.background(MaterialTheme.colorScheme.secondaryContainer, CircleShape).padding(horizontal = 9.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, lineHeight = 14.sp)
                }
                if (snapshot == null) Text(name, fontSize = 27.sp, fontWeight = FontWeight.Bold, lineHeight = 33.sp)

                when (state) {
                    AllowanceState.Checking -> AllowanceBody("We’re checking this device’s Wi-Fi allowance.")
                    AllowanceState.Disabled -> AllowanceBody("You can send and receive over Wi-Fi or by cable.")
                    AllowanceState.LinkRequired -> AllowanceBody("Link with Quarilix on your iPhone to send over Wi-Fi. Receiving and Cable are available.")
                    AllowanceState.Unavailable -> AllowanceBody("Check your internet connection or send by cable.")
                    is AllowanceState.Available -> AllowanceUsage(state.snapshot)
                }
            }
            // Retry is offered only when the allowance is Unavailable. It is disabled while a send
            // is running.
            if (state == AllowanceState.Unavailable) {
                OutlinedButton(onClick = onRefresh, enabled = !allowance.sending) { Text("Retry") }
            }
            // The settlement message is announced. Only in the Available state does it also get a
            // manual refresh button.
            allowance.settlementMessage?.let {
                AllowanceBody(it, announce = true)
                if (state is AllowanceState.Available) OutlinedButton(onClick = onRefresh, enabled = !allowance.sending) { Text("Refresh allowance") }
            }
            // The reward section exists only on the Free plan.
            if (snapshot?.plan == AllowancePlan.Free) {
                // The button needs both the snapshot's reward flag and a loaded ad; if either is
                // missing, the unavailable notice shows instead. Taps are blocked while a video is
                // preparing, a send is running or an earlier reward is still pending.
                if (snapshot.rewardAvailable && rewardAd != null) {
                    Text("Get another 500 MB", fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
                    AllowanceBody("One rewarded video unlocks one extra Wi-Fi transfer.")
                    Button(onClick = { onReward(rewardAd) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !allowance.rewarding && !allowance.sending && !allowance.rewardPending,
                        shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) { Text(if (allowance.rewarding) "Preparing video…" else "Watch video") }
                } else AllowanceBody("Reward videos are unavailable right now.")
                // A pending reward that is not currently being prepared can be checked again by
                // hand through onRefresh.
                if (allowance.rewardPending && !allowance.rewarding) OutlinedButton(onClick = onRefresh, enabled = !allowance.sending) { Text("Refresh reward") }
                allowance.rewardMessage?.let { AllowanceBody(it, announce = true) }
            }
        }
    }
}

@Composable
private fun AllowanceUsage(snapshot: AllowanceSnapshot) {
    val context = LocalContext.current
    when (snapshot.plan) {
        AllowancePlan.Free -> {
            // A missing remaining value counts as 0 and shows as the literal "0 MB". A null or
            // zero limit drops the progress bar, which avoids dividing by zero. For example, 250
            // MB left of a 500 MB limit gives 0.5, and any ratio is clamped to 0..1.
            val remaining = snapshot.remainingBytes ?: 0L
            val limit = snapshot.limitBytes?.takeIf { it > 0 }
            AllowanceAmount(if (remaining > 0) Formatter.formatShortFileSize(context, remaining) else "0 MB", if (snapshot.starterAvailable) "One-time allowance" else "Remaining allowance", limit?.let { (remaining.toDouble() / it.toDouble()).toFloat().coerceIn(0f, 1f) })
            snapshot.remainingTransfers?.let { AllowanceBody(if (it == 1) "1 Wi-Fi transfer available" else "$it Wi-Fi transfers available") }
            // This shows only when the starter allowance is used and the transfer count is exactly
            // 0. A null count shows nothing.
            if (!snapshot.starterAvailable && snapshot.remainingTransfers == 0) AllowanceBody("Your first Wi-Fi transfer has been used.")
        }
        AllowancePlan.FiveGB -> {
            // The amount row appears only when the remaining bytes are known. The progress ratio
            // uses the same guard and clamp as on the Free plan.
            snapshot.remainingBytes?.let { remaining ->
                val limit = snapshot.limitBytes?.takeIf { it > 0 }
                AllowanceAmount(Formatter.formatShortFileSize(context, remaining), "Remaining today", limit?.let { (remaining.toDouble() / it.toDouble()).toFloat().coerceIn(0f, 1f) })
            }
            // resetsAt is parsed with Instant.parse as an ISO-8601 instant and formatted in the
            // default locale's short date and time. If parsing or formatting throws, runCatching
            // turns the error into null, so the reset line is left out instead of crashing.
            snapshot.resetsAt?.let { runCatching { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date.from(Instant.parse(it))) }.getOrNull() }
                ?.let { reset -> AllowanceBody("Resets $reset.") }
        }
        AllowancePlan.Unlimited -> AllowanceBody("Unlimited Wi-Fi sending.")
    }
}

@Composable
private fun AllowanceAmount(value: String, label: String, progress: Float?) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(value, fontSize = 27.sp, fontWeight = FontWeight.Bold, lineHeight = 33.sp)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 14.sp)
    }
    // The progress is passed as a lambda. The empty drawStopIndicator removes the end marker on
    // the track.
    progress?.let { LinearProgressIndicator({ it }, trackColor = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth(), drawStopIndicator = {}) }
}

@Composable
private fun AllowanceBody(text: String, announce: Boolean = false) = Text(
    text,
    modifier = if (announce) {
        // A polite live region makes screen readers announce changes to this text after their
        // current speech, without cutting it off.
        Modifier.semantics { liveRegion = LiveRegionMode.Polite }
    } else {
        Modifier
    },
    style = MaterialTheme.typography.bodyMedium
)
