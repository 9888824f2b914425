/*
 * Supplies the app's light Material 3 theme and a set of shared Compose building blocks: a page
 * heading, a bordered card, a press-animated button, a segmented selector, a two-device
 * illustration and a vector icon painter. The color constants feed both the private color scheme
 * that QuarilixTheme installs and direct color choices inside the components, so most component
 * colors do not depend on the active scheme. ActionButton and DeviceArtwork draw their icons
 * through Glyph, which renders each Symbol from coordinates on a 24-unit grid. Selection and
 * clicks are reported to callers through lambdas; the only remembered state is the press tracking
 * inside ActionButton.
 */
package studio.quarilix

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import studio.quarilix.generated.resources.Res
import studio.quarilix.generated.resources.handset
import studio.quarilix.generated.resources.desktop
import studio.quarilix.generated.resources.laptop

/**
 * Shared palette. Most components here use these values directly rather than reading
 * MaterialTheme.colorScheme, so editing one changes both the scheme roles mapped below and those
 * components.
 */
internal val Paper = Color(0xFFF4F6FC)
internal val SurfaceWhite = Color(0xFFFFFFFF)
internal val Ink = Color(0xFF121B32)
internal val Muted = Color(0xFF52617A)
internal val Cobalt = Color(0xFF1034E6)
internal val BlueWash = Color(0xFFE9EEFF)
internal val Line = Color(0xFFDAE2F0)
internal val FieldFill = Color(0xFFEDF1FA)
internal val ErrorInk = Color(0xFF8A231C)
internal val ErrorWash = Color(0xFFFCEDE9)

/**
 * Maps the palette onto Material roles; any role not listed keeps the lightColorScheme default.
 */
private val Colors = lightColorScheme(
    primary = Cobalt,
    onPrimary = Color.White,
    secondaryContainer = BlueWash,
    onSecondaryContainer = Cobalt,
    background = Paper,
    onBackground = Ink,
    surface = SurfaceWhite,
    onSurface = Ink,
    surfaceVariant = FieldFill,
    onSurfaceVariant = Muted,
    error = ErrorInk,
    errorContainer = ErrorWash,
    outline = Line
)

@Composable
internal fun QuarilixTheme(content: @Composable () -> Unit) {
    // Everything composed in content sees this scheme, including Text calls that take their color
    // from the theme rather than from a constant.
    MaterialTheme(colorScheme = Colors, content = content)
}

@Composable
internal fun PageTitle(title: String, description: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title,
            fontSize = 36.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-1.2).sp,
            lineHeight = 41.sp
        )
        // Only the typography comes from the theme here; the color is fixed to Muted whatever
        // scheme is active.
        Text(description, color = Muted, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
internal fun CardSection(
    modifier: Modifier = Modifier,
    accent: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(22.dp)
    // Modifier order matters: the caller's modifier comes first and stays outermost, the
    // background and border share one shape, and the 19dp padding is applied last so content sits
    // inside the border rather than over it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(if (accent) BlueWash else SurfaceWhite, shape)
            .border(1.dp, Line, shape)
            .padding(19.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
internal fun ActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    filled: Boolean = true,
    symbol: Symbol? = null,
    tonal: Boolean = false
) {
    // Remembered so the same source survives recomposition; handing it to the button lets
    // collectIsPressedAsState observe that button's own presses.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // While pressed the button animates to 0.984 of its size over 110 ms and returns when
    // released; a 48dp-tall button therefore shrinks to about 47.2dp. scale is a graphics-layer
    // transform, so neighbours are not re-laid out.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.984f else 1f,
        animationSpec = tween(110)
    )
    val shape = RoundedCornerShape(13.dp)
    // One content lambda serves both button styles, so the optional 17dp icon, the 8dp gap and the
    // label text look the same in filled and outlined form.
    val buttonContent:
    @Composable RowScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (symbol != null) {
                Glyph(symbol, modifier = Modifier.size(17.dp))
            }
            Text(label, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 17.sp)
        }
    }

    if (filled) {
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier.scale(scale).defaultMinSize(minHeight = 48.dp),
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Cobalt,
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            interactionSource = interaction,
            content = buttonContent
        )
    } else {
        // Outlined form has two looks: tonal gives a BlueWash fill with Cobalt content and no
        // border, otherwise a white fill with Ink content and a 1dp Line border.
        OutlinedButton(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier.scale(scale).defaultMinSize(minHeight = 48.dp),
            shape = shape,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (tonal) BlueWash else Color.White,
                contentColor = if (tonal) Cobalt else Ink
            ),
            border = if (tonal) null else BorderStroke(1.dp, Line),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            interactionSource = interaction,
            content = buttonContent
        )
    }
}

@Composable
internal fun ToggleRow(
    items: List<String>,
    active: String,
    enabled: Boolean,
    onSelect: (String) -> Unit
) {
    // Draws a segmented control: a FieldFill track with a 3dp inset, holding one equal-width
    // segment per item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(FieldFill, RoundedCornerShape(12.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each item gets weight 1f, so segments share the width equally. Selection is plain string
        // equality with active: if active matches no item nothing looks selected, and duplicate
        // labels equal to active are all highlighted.
        items.forEach { item ->
            val selected = item == active
            val shape = RoundedCornerShape(10.dp)
            // clip comes before background and clickable so both the white fill and the press
            // ripple follow the 10dp rounded corners.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(if (selected) SurfaceWhite else Color.Transparent)
                    .then(
                        if (selected) {
                            Modifier.border(1.dp, Line, shape)
                        } else {
                            Modifier
                        }
                    )
                    .semantics { this.selected = selected }
                    .clickable(
                        enabled = enabled,
                        role = Role.Tab,
                        onClick = { onSelect(item) }
                    )
                    .defaultMinSize(minHeight = 46.dp)
                    .padding(horizontal = 6.dp, vertical = 7.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    item,
                    color = if (selected) Cobalt else Muted,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                )
            }
        }
    }
}

@Composable
internal fun DeviceArtwork(platform: String, modifier: Modifier = Modifier) {
    // Chooses the two images from the platform string: "ios" or "android" give handset then
    // laptop, "windows" gives desktop then handset, and any other value, including an empty or
    // unknown one, gives laptop then handset.
    val mobile = platform == "ios" || platform == "android"
    val primary = when {
        mobile -> Res.drawable.handset
        platform == "windows" -> Res.drawable.desktop
        else -> Res.drawable.laptop
    }
    val pairedDevice = if (mobile) Res.drawable.laptop else Res.drawable.handset
    BoxWithConstraints(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Below 310dp of available width every size steps down. For example, at 300dp the devices
        // are 76dp, the row is 105dp tall with 13dp gaps and the badge is 38dp; at 360dp these
        // become 97, 123, 21 and 46dp.
        val compact = maxWidth < 310.dp
        val deviceSize = if (compact) 76.dp else 97.dp
        Row(
            modifier = Modifier.height(if (compact) 105.dp else 123.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 13.dp else 21.dp)
        ) {
            // Both images have a null contentDescription, so screen readers skip the artwork.
            Image(
                painter = painterResource(primary),
                contentDescription = null,
                modifier = Modifier.size(deviceSize),
                contentScale = ContentScale.Fit
            )
            // A translucent white circle between the two devices holds a 21dp Cobalt link icon,
            // drawn by Glyph rather than loaded from a resource.
            Box(
                modifier = Modifier
                    .size(if (compact) 38.dp else 46.dp)
                    .background(SurfaceWhite.copy(alpha = 0.82f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Glyph(Symbol.Link, modifier = Modifier.size(21.dp), color = Cobalt)
            }
            Image(
                painter = painterResource(pairedDevice),
                contentDescription = null,
                modifier = Modifier.size(deviceSize),
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
internal fun Glyph(symbol: Symbol, modifier: Modifier = Modifier, color: Color = LocalContentColor.current) {
    Canvas(modifier) {
        // Symbols are drawn on a 24x24 grid, scaled and centred in the canvas.
        val factor = size.minDimension / 24f
        // Leftover space on the longer side is split evenly. For a 48x24 px canvas, factor is 1,
        // so the offset is (12, 0) and the icon fills the middle 24x24 px.
        val offset = Offset((size.width - 24f * factor) / 2f, (size.height - 24f * factor) / 2f)
        // Stroke width scales with the canvas, so every icon keeps the same proportions at any
        // size; for a 34 px square it is about 2.4 px.
        val strokeWidth = factor * 1.7f
        fun point(x: Float, y: Float) = offset + Offset(x * factor, y * factor)
        // Draws a polyline through x,y pairs given in grid units, starting at the first pair. It
        // expects an even count of at least two values; close joins the last point back to the
        // first. Round caps and joins keep the corners soft.
        fun line(vararg coords: Float, close: Boolean = false) {
            val path = Path()
            path.moveTo(point(coords[0], coords[1]).x, point(coords[0], coords[1]).y)
            for (i in 2 until coords.size step 2) {
                val p = point(coords[i], coords[i + 1])
                path.lineTo(p.x, p.y)
            }
            if (close) path.close()
            drawPath(path, color = color, style = Stroke(strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // Draws an outlined circle whose radius is scaled by the same grid factor as its centre.
        fun circle(cx: Float, cy: Float, r: Float) =
            drawCircle(color = color, radius = r * factor, center = point(cx, cy), style = Stroke(strokeWidth))

        when (symbol) {
            Symbol.Phone, Symbol.Laptop, Symbol.Monitor -> {
                val phone = symbol == Symbol.Phone
                val w = if (phone) 12f else 21f
                val h = if (phone) 20f else 14f
                val topLeft = if (phone) point(6f, 2f) else point(1.5f, 3f)
                // Device outlines are drawn twice: a faint 18% alpha fill, then the full-color
                // stroke over the same rounded rectangle. The phone frame spans 6..18 by 2..22 on
                // the grid, and the laptop and monitor frame spans 1.5..22.5 by 3..17.
                drawRoundRect(
                    color = color.copy(alpha = 0.18f),
                    topLeft = topLeft,
                    size = Size(w * factor, h * factor),
                    cornerRadius = CornerRadius(1.3f * factor, 1.3f * factor)
                )
                drawRoundRect(
                    color = color,
                    topLeft = topLeft,
                    size = Size(w * factor, h * factor),
                    cornerRadius = CornerRadius(1.3f * factor, 1.3f * factor),
                    style = Stroke(strokeWidth)
                )
                // The details tell the devices apart: the phone gets speaker and home bars inside
                // its frame, the monitor a stand from y 17 to 21 with a foot, and the laptop a
                // base line at y 18 that is wider than the screen.
                when {
                    phone -> {
                        line(10.5f, 4.5f, 13.5f, 4.5f)
                        line(9.5f, 19.5f, 14.5f, 19.5f)
                    }
                    symbol == Symbol.Monitor -> {
                        line(12f, 17f, 12f, 21f)
                        line(8f, 21f, 16f, 21f)
                    }
                    else -> line(0.5f, 18f, 23.5f, 18f)
                }
            }
            Symbol.Home -> {
                // The roof is drawn as one open polyline, and the walls as a second one that dips
                // down to the door between x 10 and 14.
                line(3f, 10f, 12f, 3f, 21f, 10f)
                line(5.5f, 9f, 5.5f, 20f, 10f, 20f, 10f, 15f, 14f, 15f, 14f, 20f, 18.5f, 20f, 18.5f, 9f)
            }
            Symbol.Link -> {
                // Two mirrored open links plus a diagonal bar that crosses the gap between them.
                line(12f, 6f, 15f, 3f, 18f, 3f, 21f, 6f, 21f, 9f, 17f, 13f, 14f, 13f)
                line(12f, 18f, 9f, 21f, 6f, 21f, 3f, 18f, 3f, 15f, 7f, 11f, 10f, 11f)
                line(9f, 15f, 15f, 9f)
            }
            Symbol.Activity -> { circle(12f, 12f, 8.5f); line(12f, 7f, 12f, 12f, 15f, 14f) }
            Symbol.Back -> line(14f, 6f, 8f, 12f, 14f, 18f)
            Symbol.Info -> { circle(12f, 12f, 9f); line(12f, 11f, 12f, 16f); drawCircle(color, radius = factor, center = point(12f, 8f)) }
            Symbol.External -> { line(12f, 5f, 4f, 5f, 4f, 20f, 19f, 20f, 19f, 12f); line(11f, 13f, 21f, 3f, 15f, 3f); line(21f, 3f, 21f, 9f) }
            Symbol.ArrowRight -> { line(4f, 12f, 20f, 12f); line(13f, 5f, 20f, 12f, 13f, 19f) }
            Symbol.Pin -> { line(8f, 4f, 6f, 20f); line(17f, 4f, 15f, 20f); line(4f, 9f, 20f, 9f); line(3.5f, 15f, 19.5f, 15f) }
            Symbol.Radio -> {
                // The centre dot uses strokeWidth as its radius, so it grows with the canvas. Each
                // radius, 5 and 9, gets two 80-degree arcs, one centred on 0 degrees (right) and
                // one on 180 degrees (left).
                drawCircle(color, radius = strokeWidth, center = point(12f, 12f))
                listOf(5f, 9f).forEach { r ->
                    val arcSize = Size(2f * r * factor, 2f * r * factor)
                    val origin = point(12f - r, 12f - r)
                    drawArc(color, -40f, 80f, false, origin, arcSize, style = Stroke(strokeWidth, cap = StrokeCap.Round))
                    drawArc(color, 140f, 80f, false, origin, arcSize, style = Stroke(strokeWidth, cap = StrokeCap.Round))
                }
            }
            Symbol.Help -> { circle(12f, 12f, 8.5f); line(9f, 9f, 10f, 7.5f, 13f, 7.5f, 14.5f, 9f, 14.5f, 10.5f, 12f, 12.5f, 12f, 14f); drawCircle(color, radius = .85f * factor, center = point(12f, 17f)) }
            Symbol.Send, Symbol.Receive -> {
                line(4f, 17f, 4f, 20f, 20f, 20f, 20f, 17f)
                line(12f, 4f, 12f, 15f)
                // Send and Receive share the tray and the vertical shaft; only the arrowhead
                // changes, pointing up at y 4 for Send and down at y 15 for Receive.
                if (symbol == Symbol.Send) line(8f, 8f, 12f, 4f, 16f, 8f) else line(8f, 11f, 12f, 15f, 16f, 11f)
            }
            Symbol.Transfer -> { line(8f, 19f, 8f, 5f); line(4f, 9f, 8f, 5f, 12f, 9f); line(16f, 5f, 16f, 19f); line(12f, 15f, 16f, 19f, 20f, 15f) }
            Symbol.Qr -> {
                // Three closed 7x7 squares sit in the corners, and three short open strokes fill
                // the bottom-right quarter.
                line(3f, 3f, 10f, 3f, 10f, 10f, 3f, 10f, close = true)
                line(14f, 3f, 21f, 3f, 21f, 10f, 14f, 10f, close = true)
                line(3f, 14f, 10f, 14f, 10f, 21f, 3f, 21f, close = true)
                line(14f, 14f, 17.5f, 14f, 17.5f, 17.5f); line(14f, 21f, 14f, 18f); line(17.5f, 21f, 21f, 21f, 21f, 14f)
            }
            Symbol.Settings -> {
                circle(12f, 12f, 3f)
                // The gear outline is one closed polygon that runs around the centre circle, with
                // teeth made by the points that reach x 3.5 and 20.5 and y 3 and 21.
                line(10f, 3f, 14f, 3f, 14.5f, 5.5f, 16f, 6.5f, 18.5f, 5.6f, 20.5f, 9f, 18.5f, 10.6f, 18.5f, 13.4f, 20.5f, 15f, 18.5f, 18.4f, 16f, 17.5f, 14.5f, 18.5f, 14f, 21f, 10f, 21f, 9.5f, 18.5f, 8f, 17.5f, 5.5f, 18.4f, 3.5f, 15f, 5.5f, 13.4f, 5.5f, 10.6f, 3.5f, 9f, 5.5f, 5.6f, 8f, 6.5f, 9.5f, 5.5f, close = true)
            }
            Symbol.ShareUp -> { line(6f, 18f, 18f, 6f); line(9f, 6f, 18f, 6f, 18f, 15f) }
            Symbol.ShareDown -> { line(18f, 6f, 6f, 18f); line(6f, 9f, 6f, 18f, 15f, 18f) }
            Symbol.Files -> line(4f, 19f, 4f, 6f, 10f, 6f, 12f, 8f, 20f, 8f, 20f, 19f, close = true)
            Symbol.Document -> { line(6f, 3f, 14f, 3f, 18f, 7f, 18f, 21f, 6f, 21f, close = true); line(14f, 3f, 14f, 7f, 18f, 7f); line(9f, 12f, 15f, 12f); line(9f, 16f, 15f, 16f) }
            Symbol.Cable -> { line(9f, 3f, 9f, 7f); line(15f, 3f, 15f, 7f); line(7f, 7f, 17f, 7f, 17f, 13f, 14f, 16f, 10f, 16f, 7f, 13f, close = true); line(12f, 16f, 12f, 21f) }
            // Canvas angles grow clockwise with y pointing down, so the arcs from 220 to 320
            // degrees open upward around the point (12, 20). Each arc's bounding box starts r grid
            // units up and left of that centre, and a filled dot sits just above it at y 18.
            Symbol.Wireless -> { for (r in listOf(8f, 13f, 18f)) drawArc(color, 220f, 100f, false, point(12f, 20f) - Offset(r * factor, r * factor), Size(2f * r * factor, 2f * r * factor), style = Stroke(strokeWidth, cap = StrokeCap.Round)); drawCircle(color, radius = 1.15f * factor, center = point(12f, 18f)) }
            Symbol.Copy -> { line(9f, 6f, 19f, 6f, 19f, 20f, 9f, 20f, close = true); line(15f, 3f, 5f, 3f, 5f, 16f) }
            Symbol.Chevron -> line(9f, 6f, 15f, 12f, 9f, 18f)
            Symbol.Shield -> { line(12f, 3f, 20f, 6f, 20f, 12f, 17f, 17f, 12f, 21f, 7f, 17f, 4f, 12f, 4f, 6f, close = true); line(8f, 12f, 11f, 15f, 16f, 9f) }
        }
    }
}
