/*
 * Builds the Quarilix home screen in Compose: a title, an emphasized card holding the direction
 * chooser, and a grid of quick send cards. Each control reports the user's choice through the
 * onDirection or onMethod lambdas, so the caller decides what happens next. Two helpers lay out
 * device artwork with Send and Receive buttons, and the Wireless and Cable mode cards, switching
 * to a row at 650dp.
 */
package studio.quarilix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/*
 * The home page's card section with the send and receive buttons, and the layout that places
 * the two transfer mode cards in a row or a column depending on the available width.
 */
@Composable
private fun ColumnScope.HomePageCardSection(artwork: String, onDirection: (Direction) -> Unit) {
    DeviceArtwork(artwork)
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("Install Quarilix on both devices", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
        Text("Open the receiving app first to create a private pairing code.", color = muted)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Both buttons get weight(1f), so the row splits its width evenly; Receive passes primary
        // = false.
        ActionButton("Send", { onDirection(Direction.Send) }, Modifier.weight(1f), icon = Symbol.Send)
        ActionButton("Receive", { onDirection(Direction.Receive) }, Modifier.weight(1f), primary = false, icon = Symbol.Receive)
    }
}

@Composable
private fun BoxWithConstraintsScope.HomePageModes(service: QuarilixService, onMode: (TransferMode) -> Unit) {
    // Wide layouts place the mode cards side by side, narrow ones stack them.
    if (maxWidth >= 650.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.Top) {
            // Equal weights give each card half the row minus the 11dp gap.
            ModeCard(service, TransferMode.Wireless, Modifier.weight(1f)) { onMode(TransferMode.Wireless) }
            ModeCard(service, TransferMode.Cable, Modifier.weight(1f)) { onMode(TransferMode.Cable) }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // This branch passes no weight modifier.
            ModeCard(service, TransferMode.Wireless) { onMode(TransferMode.Wireless) }
            ModeCard(service, TransferMode.Cable) { onMode(TransferMode.Cable) }
        }
    }
}

@Composable
private fun HomePage(
    platform: String,
    service: QuarilixService,
    footer: (@Composable () -> Unit)?,
    onDirection: (Direction) -> Unit,
    onMethod: (TransferMode) -> Unit,
) {
    PageTitle("Quarilix", "Send files between your own devices or to someone nearby.")
    CardSection(emphasized = true) {
        DirectionChooser(platform = platform, onDirection = onDirection)
    }
    Text("Transfer methods", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Below 660dp the page counts as compact, so at 640dp the grid uses one column. Between
        // 650dp and 660dp, HomePageModes would still use a row while this section is compact.
        val compact = maxWidth < 660.dp
        // The list is rebuilt only when service or compact changes. Each availability flag is read
        // from service when the list is built, not on every recomposition.
        val quickActions = remember(service, compact) {
            listOf(
                QuickSendMethod("Nearby", "Find nearby devices", Glyphs.Wifi, service.androidNearbySendAvailable, detail = BrowseFilesActionLabel, compact = compact, action = { onMethod(TransferMode.Nearby) }),
                QuickSendMethod("Same account", "Send to your active inbox", Glyphs.Devices, service.localCredentialAvailable, detail = PrepareFileActionLabel, compact = compact, action = { onMethod(TransferMode.SameAccount) }),
                QuickSendMethod("Device ID", "Send to one inbox address", Glyphs.Send, service.deviceIdSendAvailable, detail = PrepareFileActionLabel, compact = compact, action = { onMethod(TransferMode.Desktop) }),
            )
        }
        // Two columns are used only when the width is at least 660dp.
        Grid(twoColumns = !compact) {
            quickActions.forEach { method -> QuickSendCard(method) }
        }
    }
    // With a null footer nothing is drawn after the grid.
    footer?.invoke()
}
