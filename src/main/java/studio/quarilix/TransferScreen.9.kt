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
fun CableGuide(platform: String) {
    // Only the exact, case-sensitive "android" picks the phone-side card. Any other value,
    // including an empty string, falls through to the computer-side guide.
    if (platform == "android") {
        CardSection {
            Text("與電腦配對", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            TransferDirectionCallout(
                direction = TransferDirection.ToPc,
                detail = "更新 Android 手機/平板上的互傳工具即可更新電腦端；資料直接傳到所選儲存資料夾。",
                hint = "電腦送來的檔案會先清點、再驗資料，再放進目前選擇的資料夾，不會直接掉進根目錄。",
            )
            Text(
                "更新之後請一起更新電腦端 Quarilix。第一次連線步驟在下方。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // Return early so the computer-side card below never renders as well.
        return
    }

    CardSection {
        Text("與 Android 配對", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        TransferDirectionCallout(
            direction = TransferDirection.FromPc,
            detail = "更新 Android 手機/平板上的互傳工具即可更新電腦端；從電腦挑選的資料夾會完整複製到指定儲存資料夾。",
            hint = "若有安裝 Connections 等互傳軟體，可透過 Google Play 服務更新。",
        )
        Text(
            "Quarilix Android 1.5.14 起內建 Google Play Services（Connections 連線引擎），配對更穩定；舊版可在「互傳」頁面更新。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 10.dp),
        )
        Spacer(Modifier.height(12.dp))
        // The keycap rows are the ordered setup steps. The rows after them are notes and sit below
        // the steps.
        InfoRow("1️⃣", "更新 Quarilix", "在 Android 端進到「互傳」，按「檢查更新」；有新版本就會下載並開始安裝")
        InfoRow("2️⃣", "首次配對", "Quarilix Android 1.5.14 起改為 Google Play Services 直接配對；舊版在「互傳」按掃描加入電腦")
        InfoRow("3️⃣", "保持開啟", "手機上保持 Quarilix 開啟，確認右上角顯示已連接後再傳檔")
        InfoRow("📦", "選擇接收資料夾", "進到「互傳」，選好內部儲存或 SD 卡後繼續傳檔")
        InfoRow("🗂️", "自動整理", "電腦端會保留完整資料夾結構")
        InfoRow("✅", "收進指定資料夾", "檔案會先清點；同名檔案會自動改名，不會覆蓋原檔")
    }
}

@Composable
private fun InfoRow(icon: String, title: String, description: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 38dp icon column keeps titles aligned whatever width each emoji renders at.
        Text(icon, modifier = Modifier.width(38.dp), textAlign = TextAlign.Center)
        // Weight lets the text take the remaining width and wrap, instead of pushing the row past
        // the screen.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            Text(
                description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun ConnectedDevicesCard(statusText: String) {
    // The connection state is inferred from keywords in the status text.
    val isConnected = statusText.contains("已連接") ||
        statusText.contains("Bluetooth") ||
        statusText.contains("配對成功") ||
        statusText.contains("已配對") ||
        statusText.contains("可傳資料")
    // Success is used only when one of the keywords matches. Note that any status mentioning
    // "Bluetooth" counts as connected, whatever else it says.
    val accent = if (isConnected) QuarilixColor.Success else QuarilixColor.NeutralSlate

    // The border uses the same accent at 35% alpha, so the outline follows the connection state
    // with the icon tint.
    CardSection(borderColor = accent.copy(alpha = 0.35f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SymbolIcon(
                Symbol.Devices,
                contentDescription = "",
                tint = accent,
                size = 26.dp,
                modifier = Modifier.padding(end = 14.dp),
            )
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
        // Both device captions and the Bluetooth line are driven by the single isConnected flag,
        // so the card switches state as a whole.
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

@Composable
private fun ConnectedDevice(
    symbol: Symbol,
    name: String,
    caption: String,
    modifier: Modifier,
) {
    // Clip is applied before padding, so the rounded corners bound the whole padded area.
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
