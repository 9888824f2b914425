/*
 * Draws two screen parts: a tappable card for choosing a transfer mode, and an activity page
 * listing transfer receipts. The card picks its icon and description from whether the mode is
 * Cable and, for other modes, from service.defaultsToSameWifi. The page shows either an
 * empty-state card whose button calls onOpenTransfer, or one row per receipt with a thumbnail
 * taken from its first file.
 */
package studio.quarilix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun ModeCard(service: QuarilixService, mode: TransferMode, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Any mode other than Cable is drawn as wireless, with the same icon and the network or
    // paired-app text.
    val cable = mode == TransferMode.Cable
    // Clipping comes before background, border and clickable, so the ripple from clickable is
    // drawn inside the rounded corners; padding comes last, so the padded area is still tappable.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(17.dp))
            .background(surfaceWhite)
            .border(1.dp, line, RoundedCornerShape(17.dp))
            .clickable(onClick = onClick, role = Role.Button)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).background(blueWash, RoundedCornerShape(11.dp)), contentAlignment = Alignment.Center) {
            Glyph(if (cable) Symbol.Cable else Symbol.Wireless, Modifier.size(19.dp), cobalt)
        }
        // The weighted column takes the width left over, which keeps the chevron at the right edge
        // even with a long label.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(service.modeLabel(mode), fontWeight = FontWeight.SemiBold)
            // Cable gets the USB text; otherwise defaultsToSameWifi chooses between the
            // same-network text and the paired-app text.
            Text(
                if (cable) "Copy an encrypted package over USB." else if (service.defaultsToSameWifi) "Send encrypted files on the same network." else "Send an encrypted package to the paired app.",
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Glyph(Symbol.Chevron, Modifier.size(17.dp), cobalt)
    }
}

@Composable
private fun ActivityPage(receipts: List<Receipt>, service: QuarilixService, onOpenTransfer: () -> Unit) {
    PageTitle("Activity", "Transfer receipts from this app session.")
    if (receipts.isEmpty()) {
        CardSection {
            Glyph(Symbol.Activity, Modifier.size(27.dp), cobalt)
            Text("No transfers yet", fontWeight = FontWeight.SemiBold)
            Text("Prepared packages, sent files, and files you open appear here.", color = muted)
            ActionButton("Open transfer", onOpenTransfer, primary = false)
        }
    } else CardSection { receipts.forEachIndexed { index, receipt ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // If a receipt has no files, firstOrNull gives null and the elvis draws a plain 38dp
            // activity tile, so every row keeps the same leading size.
            receipt.files.firstOrNull()?.let { RestorePreview(service, it.uri, Modifier.size(38.dp), 10.dp) }
                ?: Box(Modifier.size(38.dp).background(blueWash, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) { Glyph(Symbol.Activity, Modifier.size(18.dp), cobalt) }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Body(receipt.title, weight = FontWeight.Medium, maxLines = 1)
                Caption(relativeTime(receipt.date), color = muted)
            }
            Chip(receipt.status)
        }
        // Dividers go only between rows: with 3 receipts lastIndex is 2, so dividers follow
        // indexes 0 and 1 and none follows the last row.
        if (index < receipts.lastIndex) Divider(Modifier.padding(vertical = 10.dp))
    } }
}
