/*
 * Renders the help screen as a stack of cards: setup steps with two external links, a card for
 * wireless transfer whose text depends on the service's same-network default, and then the cable
 * guide for the given platform. A private helper lists receipts as rows separated by dividers, and
 * it uses the same service to turn each receipt's mode into a label.
 */
package studio.quarilix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.activityReceiptsContent(receipts: List<Receipt>, service: QuarilixService) {
    receipts.forEachIndexed { index, receipt ->
        if (index > 0) HorizontalDivider(color = Line)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Glyph(Symbol.Files, Modifier.size(20.dp), Cobalt)
            // Weight 1f gives the text the width left over after the 20dp glyph and the 10dp gap,
            // so a long name is ellipsized on one line.
            Column(Modifier.weight(1f)) {
                Text(receipt.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${receipt.status} · ${service.modeLabel(receipt.mode)}", color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
internal fun HelpPage(platform: String, service: QuarilixService) {
    // The handler is read during composition, and the button lambdas below use it only when
    // clicked.
    val uriHandler = LocalUriHandler.current
    PageTitle("Help", "Set up the devices you want to transfer between.")
    CardSection {
        Text("Both devices need Quarilix", fontWeight = FontWeight.SemiBold)
        Text("Open Quarilix on the receiver and create a pairing code for the transfer method. Share the code privately with the sender.", color = Muted)
        ActionButton("Get Quarilix for another device", { uriHandler.openUri("https://app.example/quarilix/") }, filled = false)
        ActionButton("Privacy policy", { uriHandler.openUri("https://app.example/quarilix/privacy/") }, filled = false)
    }
    CardSection {
        Text(service.modeLabel(TransferMode.Wireless), fontWeight = FontWeight.SemiBold)
        // Only one of the two instruction texts is shown, chosen by the service's flag.
        if (service.defaultsToSameWifi) {
            Text("Connect both devices to the same network. Keep Quarilix open on the receiver and tap Check for files after the sender finishes.", color = Muted)
        } else {
            Text("The sender pastes the code and selects files. When the upload finishes, the receiver chooses Check for files and saves the originals.", color = Muted)
        }
    }
    CableGuide(platform)
    Spacer(Modifier.height(2.dp))
}
