package studio.quarilix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Selects the transfer mode whose label matches; throws if no mode has that label.
private fun selectModeByLabel(state: TransferScreenState, service: QuarilixService, label: String) {
    // With duplicate labels, the first mode in declaration order is selected.
    state.selectMode(TransferMode.entries.first { service.modeLabel(it) == label })
}

@Composable
private fun TransferModeContent(state: TransferScreenState, platform: TransferPlatform, service: QuarilixService) {
    // Every mode other than Cable gets the wireless card.
    if (state.mode == TransferMode.Cable) CableGuide(platform.kind)
    else CardSection {
        Glyph(Symbol.Wireless, Modifier.size(22.dp), cobalt)
        if (service.defaultsToSameWifi) {
            Text("Send on the same Wi-Fi", fontWeight = FontWeight.SemiBold)
            Text(
                "Connect both devices to the same network. Keep Quarilix open on the receiver. Verified files appear automatically.",
                color = muted
            )
        } else {
            Text("Send over your internet connection", fontWeight = FontWeight.SemiBold)
            Text(
                "The receiver creates a code. The sender chooses files and sends them. The receiver then taps Check for files.",
                color = muted
            )
        }
        // This warning shows under both wireless variants.
        Text(
            "Share the code only with the person sending your files.",
            style = MaterialTheme.typography.bodyMedium,
            color = muted
        )
    }
}

// Places the two content blocks side by side on wide screens and stacked otherwise.
@Composable
private fun BoxWithConstraintsScope.TransferLayout(
    primaryContent: @Composable () -> Unit,
    secondaryContent: @Composable () -> Unit,
) {
    // Widths under 690dp, including smaller windows, fall to the stacked layout.
    if (maxWidth >= 690.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Weights 1.5 to 1 give primary 60% of the width left after spacing; at 700dp that is
            // 686dp, split 411.6dp and 274.4dp.
            Column(Modifier.weight(1.5f)) { CardSection { primaryContent() } }
            Column(Modifier.weight(1f)) { secondaryContent() }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Only primary content is wrapped in a card, in both layouts.
            CardSection { primaryContent() }
            secondaryContent()
        }
    }
}
