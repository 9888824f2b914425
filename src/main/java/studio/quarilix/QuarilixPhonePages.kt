/*
 * Builds the phone-sized pages of the app in Compose: a home page with a connect card and a
 * recent-activity row, a transfer history page with filter tabs, and a settings page with help and
 * about sections that expand and collapse. The pages hold no transfer data of their own. Callers
 * pass in the latest text, the receipts, the service and optional composable slots, and taps are
 * reported back through callbacks or open web pages through the platform URI handler. The only
 * state kept here is UI state: the selected history filter and two expansion flags, held with
 * rememberSaveable so they survive configuration changes. PhoneRow, PhonePrimaryButton, PhoneTitle
 * and PhoneSectionTitle give the three pages a shared look built from the Phone colour aliases.
 */
package studio.quarilix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These aliases give the phone pages their own colour names over the shared palette values, so the
 * pages can be recoloured here without editing each call site.
 */
internal val PhonePaper = Paper
internal val PhoneInk = Ink
internal val PhoneMuted = Muted
internal val PhoneLine = Line
internal val PhoneBlue = Cobalt
internal val PhoneBlueWash = BlueWash

/**
 * The heading and the button label switch on connected. enabled gates both the connect button and
 * the activity row, so while it is false neither onConnect nor onActivity can fire. When allowance
 * is non-null it is drawn between the connect card and the activity section. When it is null
 * nothing is emitted, so spacedBy adds no extra gap.
 */
@Composable
internal fun QuarilixPhoneHome(
    latest: String?,
    enabled: Boolean,
    connected: Boolean,
    allowance: (@Composable () -> Unit)?,
    onConnect: () -> Unit,
    onActivity: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    val cardShape = RoundedCornerShape(24.dp)
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        // The card fills with white at 64% alpha, so the page colour behind it partly shows
        // through. Its shape is shared with the border so the two outlines match.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(SurfaceWhite.copy(alpha = 0.64f), cardShape)
                .border(1.dp, PhoneLine, cardShape)
                .padding(start = 16.dp, top = 50.dp, end = 16.dp, bottom = 16.dp),
        ) {
            // widthIn caps the heading at 318 dp so long text wraps early, and heading semantics
            // let screen readers jump straight to it.
            Text(
                if (connected) "Continue sharing" else "Connect to another device",
                modifier = Modifier
                    .widthIn(max = 318.dp)
                    .semantics { heading() },
                color = PhoneInk,
                fontSize = 30.sp,
                lineHeight = 37.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-1.1).sp,
            )
            Text(
                "Send and receive files in one connection.",
                modifier = Modifier.padding(top = 6.dp),
                color = PhoneMuted,
                fontSize = 14.sp,
                lineHeight = 17.sp,
            )
            PhonePrimaryButton(
                label = if (connected) "Resume connection" else "Connect",
                icon = Symbol.ArrowRight,
                enabled = enabled,
                onClick = onConnect,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        allowance?.invoke()
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PhoneSectionTitle("Recent activity")
            // A null latest is treated as having no history: the row shows "No transfers yet" with
            // a subtitle that invites viewing sent and received files. Any other value is shown as
            // the title, with a generic subtitle.
            PhoneRow(
                icon = Symbol.Activity,
                title = latest ?: "No transfers yet",
                subtitle = if (latest == null) "View your sent and received files" else "View transfer activity",
                enabled = enabled,
                onClick = onActivity,
            )
        }
        // The lambda is remembered and keyed on the URI handler. The link therefore gets the same
        // instance on every recomposition until the handler itself changes.
        PhoneDownloadLink(
            label = "Get Quarilix for another device",
            onClick = remember(uriHandler) {
                { uriHandler.openUri("https://downloads.example/quarilix/") }
            },
        )
    }
}

/**
 * Builds a text link row. heightIn keeps the touch target at least 44 dp high even though the text
 * line is only 18 sp. Role.Button makes accessibility services announce the link as a button. The
 * caller's modifier is applied first, so any padding it carries sits outside the clickable area.
 */
@Composable
internal fun PhoneDownloadLink(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clickable(role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Glyph(Symbol.External, Modifier.size(16.dp), color = PhoneBlue)
        Text(
            label,
            color = PhoneBlue,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textDecoration = TextDecoration.Underline,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Builds a full-width filled button with a minimum height of 48 dp. The icon is optional; when it
 * is null only the label is shown. When enabled is false, Material's Button ignores taps and
 * switches to its default disabled colours instead of the blue container set here.
 */
@Composable
internal fun PhonePrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: Symbol? = null,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = PhoneBlue,
            contentColor = Color.White,
        ),
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) Glyph(icon, Modifier.size(17.dp))
            Text(label, fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 17.sp)
        }
    }
}

/**
 * The tab row writes activityFilter and the list below reads it, so one tap recomposes both the
 * highlighted chip and the filtered list. The page emits its title, tabs and list straight into
 * the caller's layout without a wrapping container.
 */
@Composable
internal fun QuarilixPhoneActivity(
    receipts: List<Receipt>,
    service: QuarilixService,
) {
    // The filter starts at All. Because it is an enum value, rememberSaveable can store it across
    // recreation.
    val activityFilter = rememberSaveable { mutableStateOf(PhoneActivityFilter.All) }
    PhoneTitle("Transfer history")
    Row(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One chip is drawn for each filter, in declaration order. Role.Tab, the selected flag and
        // the surrounding selectableGroup let accessibility services announce the chips as a set
        // with one member selected. clip runs before background so the wash is rounded. clickable
        // runs before padding so the padding counts as part of the touch area.
        PhoneActivityFilter.entries.forEach { filter ->
            val selected = filter == activityFilter.value
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) PhoneBlueWash else SurfaceWhite)
                    .semantics { this.selected = selected }
                    .clickable(role = Role.Tab) { activityFilter.value = filter }
                    .defaultMinSize(minHeight = 36.dp)
                    .padding(horizontal = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    filter.label,
                    color = if (selected) PhoneBlue else PhoneMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
    // The bound reference keeps only receipts for which the current filter's includes returns
    // true. An empty result, including an empty receipts list, shows the empty state instead of
    // the card.
    val displayed = receipts.filter(activityFilter.value::includes)
    if (displayed.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Glyph(Symbol.Activity, Modifier.size(36.dp), color = PhoneMuted)
            Text(
                "No transfers here yet",
                color = PhoneInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    } else {
        val cardShape = RoundedCornerShape(19.dp)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(SurfaceWhite, cardShape)
                .border(1.dp, PhoneLine, cardShape)
                .padding(horizontal = 11.dp, vertical = 5.dp),
        ) {
            // A divider is drawn before every row except the first, so 3 receipts produce 2
            // dividers.
            displayed.forEachIndexed { index, receipt ->
                if (index > 0) HorizontalDivider(color = PhoneLine)
                // Direction is decided by asking the Received filter, so the icon and the label
                // always agree with that tab. A received receipt shows "Received" in place of its
                // own status. For any other receipt, a status of "Sent" gives a subtitle of "Sent
                // · " followed by the service's label for its mode.
                val received = PhoneActivityFilter.Received.includes(receipt)
                val status = if (received) "Received" else receipt.status
                PhoneRow(
                    icon = if (received) Symbol.ShareDown else Symbol.ShareUp,
                    title = receipt.name,
                    subtitle = status + " · " + service.modeLabel(receipt.mode),
                    grouped = true,
                )
            }
        }
    }
}

/**
 * The optional accessory sits above the card and the optional footer below it. helpExpanded and
 * aboutExpanded are independent saveable flags that both start collapsed. Each toggle row flips
 * its own flag, and the section beneath it appears or disappears on the next recomposition.
 */
@Composable
internal fun QuarilixPhoneSettings(
    accessory: (@Composable () -> Unit)?,
    footer: (@Composable () -> Unit)?,
) {
    val uriHandler = LocalUriHandler.current
    val helpExpanded = rememberSaveable { mutableStateOf(false) }
    val aboutExpanded = rememberSaveable { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        PhoneTitle("Settings")
        accessory?.invoke()
        val cardShape = RoundedCornerShape(19.dp)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(SurfaceWhite, cardShape)
                .border(1.dp, PhoneLine, cardShape)
                .padding(horizontal = 11.dp, vertical = 7.dp),
        ) {
            PhoneRow(
                icon = Symbol.External,
                title = "Download Quarilix",
                subtitle = "Other devices",
                grouped = true,
                onClick = remember(uriHandler) {
                    { uriHandler.openUri("https://downloads.example/quarilix/") }
                },
            )
            HorizontalDivider(color = PhoneLine)
            // The toggle lambda is remembered and keyed on the state holder, which stays the same
            // object. It reads value at tap time, so each tap flips whatever the current value is.
            PhoneRow(
                icon = Symbol.Help,
                title = "Help and privacy",
                subtitle = null,
                grouped = true,
                onClick = remember(helpExpanded) { { helpExpanded.value = !helpExpanded.value } },
            )
            if (helpExpanded.value) {
                PhoneRow(
                    icon = Symbol.Wireless,
                    title = "Wireless transfers",
                    subtitle = "Open Connect on both devices while they’re on the same Wi-Fi network.",
                    grouped = true,
                )
                // The cable guide sits between the wireless row and the privacy row while help is
                // expanded.
                CableGuide("android")
                PhoneRow(
                    icon = Symbol.Shield,
                    title = "Privacy policy",
                    subtitle = null,
                    grouped = true,
                    onClick = remember(uriHandler) {
                        { uriHandler.openUri("https://downloads.example/quarilix/privacy/") }
                    },
                )
            }
            HorizontalDivider(color = PhoneLine)
            PhoneRow(
                icon = Symbol.Info,
                title = "About Quarilix",
                subtitle = null,
                grouped = true,
                onClick = remember(aboutExpanded) { { aboutExpanded.value = !aboutExpanded.value } },
            )
            // The about section holds its own privacy row, which has a separately remembered
            // lambda that opens the same page.
            if (aboutExpanded.value) {
                PhoneRow(
                    icon = Symbol.Shield,
                    title = "Privacy policy",
                    subtitle = null,
                    grouped = true,
                    onClick = remember(uriHandler) {
                        { uriHandler.openUri("https://downloads.example/quarilix/privacy/") }
                    },
                )
            }
        }
        footer?.invoke()
    }
}

/**
 * Draws a page heading: 33 sp bold with tight negative letter spacing, marked with heading
 * semantics for accessibility navigation.
 */
@Composable
private fun PhoneTitle(title: String) {
    Text(
        title,
        modifier = Modifier.semantics { heading() },
        color = PhoneInk,
        fontSize = 33.sp,
        lineHeight = 36.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-1.155).sp,
    )
}

/**
 * The caller's modifier comes first and heading semantics are appended, so a caller cannot drop
 * the heading role.
 */
@Composable
private fun PhoneSectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        modifier = modifier.semantics { heading() },
        color = PhoneInk,
        fontSize = 17.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * grouped chooses between two layouts. Grouped rows draw no background or border and rely on the
 * enclosing card; their subtitle sits beside the title, capped at 120 dp. Standalone rows draw
 * their own bordered white surface, put the icon in a tinted 42 dp tile and stack the subtitle
 * under the title. A chevron appears only when onClick is set, and enabled has no effect without
 * it.
 */
@Composable
private fun PhoneRow(
    title: String,
    subtitle: String?,
    icon: Symbol,
    enabled: Boolean = true,
    grouped: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Without onClick no clickable modifier is added, so the row is neither focusable nor
    // announced as a button.
    val clickable = if (onClick == null) {
        Modifier
    } else {
        Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    }
    val shape = RoundedCornerShape(15.dp)
    if (grouped) {
        // clip runs before the clickable so the ripple is cut to the rounded shape. defaultMinSize
        // keeps every row at least 48 dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .then(clickable)
                .defaultMinSize(minHeight = 48.dp)
                .padding(horizontal = 2.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Glyph(icon, Modifier.size(18.dp), color = PhoneBlue)
            // weight(1f) lets the title take all the remaining width, which pushes the subtitle
            // and chevron to the end.
            Text(title, modifier = Modifier.weight(1f), color = PhoneInk, fontSize = 14.sp, lineHeight = 17.sp)
            if (subtitle != null) {
                Text(subtitle, modifier = Modifier.widthIn(max = 120.dp), color = PhoneMuted, fontSize = 11.sp)
            }
            if (onClick != null) Glyph(Symbol.Chevron, Modifier.size(13.dp), color = PhoneMuted)
        }
    } else {
        // The order is clip, background, border, then clickable, so the ripple stays inside the
        // rounded border. Padding comes last, so the whole padded row responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(SurfaceWhite)
                .border(1.dp, PhoneLine, shape)
                .then(clickable)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(PhoneBlueWash, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Glyph(icon, Modifier.size(19.dp), color = PhoneBlue)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(title, color = PhoneInk, fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)
                if (subtitle != null) {
                    Text(subtitle, color = PhoneMuted, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
            if (onClick != null) Glyph(Symbol.Chevron, Modifier.size(16.dp), color = PhoneBlue)
        }
    }
}
