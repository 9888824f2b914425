/*
 * Renders the transfer-mode panel. Cable mode shows a cable pairing guide chosen by a platform
 * string, and every other mode shows one card of network instructions whose wording is picked by a
 * service flag. The cable guide builds a card from a direction callout, a note and, on non-Android
 * platforms, a list of icon rows. A label lookup turns a displayed mode name back into a mode, and
 * a width check places two content blocks side by side or stacked.
 */
package studio.quarilix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Selects the transfer mode whose label matches; throws if no mode has that label.
internal fun selectModeByLabel(state: TransferScreenState, service: QuarilixService, label: String) {
    // Entries are scanned in declaration order, so if two modes share a label the earlier one is
    // selected.
    state.selectMode(TransferMode.entries.first { service.modeLabel(it) == label })
}

@Composable
internal fun TransferModeContent(state: TransferScreenState, platform: TransferPlatform, service: QuarilixService) {
    // Only Cable gets the guide, and it receives platform.kind as a raw string. Every other mode
    // falls through to the network card.
    if (state.mode == TransferMode.Cable) CableGuide(platform.kind)
    else CardSection {
        Glyph(Symbol.Wireless, Modifier.size(22.dp), Cobalt)
        // The flag picks one of two heading and body pairs. The line about sharing the code after
        // this branch is shown in both cases.
        if (service.defaultsToSameWifi) {
            Text("Send on the same Wi-Fi", fontWeight = FontWeight.SemiBold)
            Text(
                "Connect both devices to the same network. Keep Quarilix open on the receiver. Verified files appear automatically.",
                color = Muted
            )
        } else {
            Text("Send over your internet connection", fontWeight = FontWeight.SemiBold)
            Text(
                "The receiver creates a code. The sender chooses files and sends them. The receiver then taps Check for files.",
                color = Muted
            )
        }
        Text(
            "Share the code only with the person sending your files.",
            style = MaterialTheme.typography.bodyMedium,
            color = Muted
        )
    }
}

// Places the two content blocks side by side on wide screens and stacked otherwise.
@Composable
private fun BoxWithConstraintsScope.TransferLayout(
    primaryContent: @Composable () -> Unit,
    secondaryContent: @Composable () -> Unit,
) {
    // The comparison is inclusive, so a width of exactly 690dp already gives the side-by-side row.
    if (maxWidth >= 690.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Weights 1.5 and 1 split the width left after the 14dp gap. At 700dp that leaves
            // 686dp, giving 411.6dp to the primary block and 274.4dp to the secondary one. Only
            // the primary block is wrapped in a card.
            Column(Modifier.weight(1.5f)) { CardSection { primaryContent() } }
            Column(Modifier.weight(1f)) { secondaryContent() }
        }
    } else {
        // When stacked, the blocks keep the same 14dp gap vertically, and the primary block is
        // still the only one inside a card.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            CardSection { primaryContent() }
            secondaryContent()
        }
    }
}

@Composable
fun CableGuide(platform: String) {
    // The match is exact and case-sensitive, so any other spelling gets the PC-side guide below.
    if (platform == "android") {
        CardSection {
            Text("與電腦配對", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            // The Android branch uses ToPc, so the callout shows the send symbol.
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
        // Returning here keeps the PC-side card from also being drawn under the Android card.
        return
    }

    // Reached for every platform string other than "android". Files travel FromPc here.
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
        // Separates the callout and its note from the list of steps.
        Spacer(Modifier.height(12.dp))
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
        // The fixed, centred 38dp column lines up emoji of different widths so that all titles
        // start at the same x.
        Text(icon, modifier = Modifier.width(38.dp), textAlign = TextAlign.Center)
        // Weight 1 gives the text column all remaining width, so long descriptions wrap instead of
        // overflowing the row.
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

// Which way a cable guide's files travel.
private enum class TransferDirection { ToPc, FromPc }

@Composable
private fun TransferDirectionCallout(direction: TransferDirection, detail: String, hint: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // ToPc maps to the send symbol, and any other direction maps to the receive symbol.
        Glyph(if (direction == TransferDirection.ToPc) Symbol.Send else Symbol.Receive, Modifier.size(18.dp), Cobalt)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(detail, style = MaterialTheme.typography.bodyMedium)
            // The hint is set smaller and muted below the detail, with a 4dp gap.
            Text(hint, style = MaterialTheme.typography.bodySmall, color = Muted)
        }
    }
}
