/*
 * Stateless composable in which only the caller's modifier shapes the outer row, while every inner
 * size is fixed here.
 */
package studio.quarilix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the connected-device row: a glyph in a tinted badge, followed by the name and status.
@Composable
internal fun ConnectedDevice(
    symbol: Symbol,
    name: String,
    status: String,
    modifier: Modifier,
) {
    // Vertical centring matters because the text column (16 + 3 + 13 = 32 at default font scale)
    // is shorter than the 38dp badge.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge starts from a fresh Modifier, so the caller's modifier never resizes it.
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(BlueWash, RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A 17dp glyph centred in the 38dp badge leaves 10.5dp on each side.
            Glyph(symbol, Modifier.size(17.dp), Cobalt)
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(name, color = Ink, fontSize = 13.sp, lineHeight = 16.sp, fontWeight = FontWeight.Bold)
            // The status line sits under the name and is smaller and muted.
            Text(status, color = Muted, fontSize = 11.sp, lineHeight = 13.sp)
        }
    }
}
