/*
 * Builds Compose pieces for an account-linking screen: a numbered step card, a full-width action
 * button and a check on whether a device panel allows ads. The card takes its colours from
 * AccountColors, and the button is disabled while `working` is true, so taps are ignored until it
 * clears.
 */
package studio.quarilix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws a circular number badge beside a title and detail on a rounded, tinted card. For example,
 * number "2" appears as white 13sp text inside a 27dp primary circle.
 */
@Composable
internal fun AccountLinkStep(number: String, title: String, detail: String) {
    val colors = AccountColors
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.secondaryContainer, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Box(modifier = Modifier.size(27.dp).background(colors.primary, CircleShape), contentAlignment = Alignment.Center) {
            Text(number, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        }
        // The 1f weight gives this column whatever width is left after the badge and the 10dp gap,
        // so long detail text wraps instead of widening the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, color = colors.onSurface)
            Text(detail, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
        }
    }
}

@Composable
internal fun AccountAction(label: String, working: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = !working, modifier = Modifier.fillMaxWidth()) {
        Text(label)
    }
}

// Ads are allowed only on verified devices that are unlinked, or linked without an active entitlement.
internal fun DevicePanel.permitsAds(now: Long, verified: Boolean): Boolean =
    verified && when (this) {
        // A DevicePanel state other than Unlinked or Linked refuses ads even when verified.
        DevicePanel.Unlinked -> true
        is DevicePanel.Linked -> status.activeEntitlement(now) == null
        else -> false
    }
