/*
 * Renders a Compose card describing device connection state. ConnectedDevicesCard derives one
 * connected flag from the status string. That flag picks the accent colour, the captions of both
 * device rows and whether a closing notice is shown. ConnectedDevice lays out one icon-and-text
 * row, and the card calls it twice.
 */
package studio.quarilix

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun ConnectedDevicesCard(statusText: String) {
    // The connection state is inferred from keywords in the status text.
    val isConnected = statusText.contains("已連接") ||
        statusText.contains("Bluetooth") ||
        statusText.contains("配對成功") ||
        statusText.contains("已配對") ||
        statusText.contains("可傳資料")
    val accent = if (isConnected) QuarilixColor.Success else QuarilixColor.NeutralSlate

    // The border uses the accent at 35% alpha, so its colour follows the connection state.
    CardSection(borderColor = accent.copy(alpha = 0.35f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SymbolIcon(
                Symbol.Devices,
                contentDescription = "",
                tint = accent,
                size = 26.dp,
                modifier = Modifier.padding(end = 14.dp),
            )
            // weight(1f) gives the text column all width left after the icon and its 14dp end
            // padding.
            Column(Modifier.weight(1f)) {
                Text("已連接裝置", style = MaterialTheme.typography.titleMedium)
                Text(
                    statusText,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // Both rows show the same caption when connected and differ only while disconnected.
        ConnectedDevice(
            symbol = Symbol.Desktop,
            name = "電腦版 Quarilix",
            caption = if (isConnected) "已配對，可互傳" else "等待電腦端接收",
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        ConnectedDevice(
            symbol = Symbol.Phone,
            name = "Android 手機/平板",
            caption = if (isConnected) "已配對，可互傳" else "保持 Quarilix 開啟",
            modifier = Modifier.fillMaxWidth(),
        )
        // The notice and its spacer are added only when connected, so the card is taller in that
        // state.
        if (isConnected) {
            Spacer(Modifier.height(14.dp))
            Text(
                "◉ Bluetooth 已啟用，裝置可配對傳輸",
                style = MaterialTheme.typography.bodySmall,
                color = QuarilixColor.Success,
            )
        }
    }
}

/**
 * The caller supplies the sizing modifier; the card passes fillMaxWidth to each row.
 */
@Composable
private fun ConnectedDevice(
    symbol: Symbol,
    name: String,
    caption: String,
    modifier: Modifier,
) {
    // clip comes before padding, so the 12dp rounded shape encloses the padded area and the
    // content sits 12dp inside it.
    Row(modifier = modifier.clip(RoundedCornerShape(12.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        SymbolIcon(symbol, contentDescription = "", size = 24.dp, modifier = Modifier.padding(end = 12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            Text(
                caption,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
