/*
 * Builds the card inside CardSection as two rows split by a divider: this device and the peer get
 * equal widths around a fixed transfer glyph, and below them sit a status pill and a session
 * label. Only the peer's name comes from the caller; every other label and color is fixed.
 */
package studio.quarilix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The connected-devices card: this device and the peer side by side, then the connection status.
@Composable
internal fun ConnectedDevicesCard(peerName: String?) {
    CardSection {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Weight 1f on both device entries splits the width left after the 17dp glyph and the
            // two 8dp gaps evenly, so each side gets the same width whatever its name length.
            ConnectedDevice(Symbol.Phone, "This device", "Ready to receive", Modifier.weight(1f))
            Glyph(
                Symbol.Transfer,
                modifier = Modifier.size(17.dp),
                color = Cobalt,
            )
            // A null peerName falls back to "Other device".
            ConnectedDevice(
                Symbol.Link,
                peerName ?: "Other device",
                "Ready to receive",
                Modifier.weight(1f),
            )
        }
        HorizontalDivider(color = Line)
        // SpaceBetween pins the pill to the start edge and the session label to the end edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The background is applied before the padding, so the tinted rounded shape also
            // covers the padding and forms a pill around the text.
            Text(
                "Connected",
                color = Color(0xFF087052),
                fontSize = 11.sp,
                modifier = Modifier
                    .background(Color(0xFFE0F4EC), RoundedCornerShape(13.dp))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            )
            Text(
                "Two-way session",
                color = Muted,
                fontSize = 11.sp,
            )
        }
    }
}
