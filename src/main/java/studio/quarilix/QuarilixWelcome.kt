/*
 * Builds the welcome screen: a header, then a scrollable column with branding, headline,
 * description, device illustration, two notes and a download link, then a bottom tray of buttons.
 * The middle area takes whatever height the header and tray leave, so the tray stays pinned at the
 * bottom. Both tray buttons call the same onContinue callback, and test tags mark the
 * illustration, the download link and both buttons.
 */
package studio.quarilix

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import studio.quarilix.generated.resources.Res
import studio.quarilix.generated.resources.omnishare_devices

/**
 * onBack is handed straight to PhoneHeader; onContinue is the only exit the screen itself
 * triggers.
 */
@Composable
fun QuarilixWelcome(onBack: (() -> Unit)? = null, onContinue: () -> Unit) {
    // Read during composition so the remembered lambda at the download link can capture it.
    val uriHandler = LocalUriHandler.current
    // phoneBackdrop comes before safeDrawingPadding in the chain, so it gets the full-screen
    // bounds while only the children are inset.
    QuarilixTheme { Column(Modifier.fillMaxSize().phoneBackdrop().safeDrawingPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PhoneHeader("Welcome", onBack)
        // weight(1f) makes maxHeight the leftover height: 500dp gives 170dp for the image, 420dp
        // gives 90dp which clamps up to 160dp, and 700dp gives 370dp which clamps down to 308dp.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // The illustration shrinks on short screens so the text stays visible.
            val imageHeight = (maxHeight - 330.dp).coerceIn(160.dp, 308.dp)
            // The width is capped at 450dp and centred by the box's TopCenter alignment. Scrolling
            // is applied before padding, so the padding scrolls with the content.
            Column(Modifier.widthIn(max = 450.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PhoneBrandMark(Modifier.size(29.dp))
                Text("Quarilix", fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold, color = PhoneInk)
            }
            // The heading() semantics let accessibility services jump to this headline, and the
            // negative letter spacing tightens the large type.
            Text("One app.\nAll four platforms.", fontSize = 39.sp, lineHeight = 43.sp, letterSpacing = (-1.365).sp, fontWeight = FontWeight.Bold, color = PhoneInk, modifier = Modifier.padding(top = 9.dp).semantics { heading() })
            Text("Share photos, videos, and documents between iPhone, Android, Mac, and Windows.", fontSize = 15.sp, lineHeight = 21.sp, color = PhoneMuted, modifier = Modifier.padding(top = 8.dp))
            // A null contentDescription makes the image decorative to screen readers. Its height
            // follows imageHeight, so it shrinks instead of pushing the text off-screen.
            Image(painter = painterResource(Res.drawable.omnishare_devices), contentDescription = null, modifier = Modifier.padding(top = 8.dp, bottom = 9.dp).fillMaxWidth().height(imageHeight).testTag("omnishareDeviceIllustration"))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // The transfer glyph is turned a quarter turn, and the label drops to 12sp from
                // the default 13sp.
                WelcomeNote("Mac \u2194 Windows, iPhone \u2194 Android, and more", Symbol.Transfer, iconModifier = Modifier.rotate(90f), labelSize = 12)
                WelcomeNote("Install Quarilix on both devices. Pair once and send files either way.", Symbol.Info, muted = true)
            }
            // Keyed on uriHandler, so the click lambda is reused across recompositions and rebuilt
            // only when the handler changes.
            val openQuarilix = remember(uriHandler) { { uriHandler.openUri("https://downloads.example/quarilix/") } }
            PhoneDownloadLink("Get Quarilix for your other devices", openQuarilix, Modifier.testTag("quarilixWelcomeDownload"))
            }
        }
        PhoneActionTray { PhonePrimaryButton("Continue", onContinue, Modifier.testTag("quarilixWelcomeContinue")); ActionButton("Skip for now", onContinue, Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).testTag("omnishareWelcomeSkip")) }
    } }
}

/**
 * Top alignment keeps the 17dp glyph level with the first line when the label wraps. The size is
 * appended after any caller modifier, and muted switches the text colour from PhoneInk to
 * PhoneMuted.
 */
@Composable
private fun WelcomeNote(label: String, icon: Symbol, iconModifier: Modifier = Modifier, muted: Boolean = false, labelSize: Int = 13) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Glyph(icon, iconModifier.size(17.dp), PhoneBlue); Text(label, fontSize = labelSize.sp, lineHeight = 18.sp, color = if (muted) PhoneMuted else PhoneInk) }
}
