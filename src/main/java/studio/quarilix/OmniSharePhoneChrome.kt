/*
 * Draws the shared visual chrome for phone screens: a tinted page backdrop, a frosted-glass panel
 * style, the brand image, a header bar and a bottom action tray. The header and the tray each
 * center one panel capped at 600dp wide, with 12dp side margins, styled by phoneGlass, so on wide
 * screens both line up in the same column. Only the header shows a button, and only when a back
 * handler is given.
 */
package studio.quarilix

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import studio.quarilix.generated.resources.Res
import studio.quarilix.generated.resources.omnishare_brand

/**
 * drawWithCache builds the brushes once per layout size and reuses them until the size changes.
 * onDrawBehind then paints under the content, with Paper first so both glows blend over an opaque
 * fill.
 */
internal fun Modifier.phoneBackdrop(): Modifier = drawWithCache {
    // The glow is centered on the top edge at 56% of the width, with a radius of 77% of the width;
    // at width 400 the center x is 224 and the radius is 308.
    val topGlow = Brush.radialGradient(
        colors = listOf(Cobalt.copy(alpha = 0.23f), Color.Transparent),
        center = Offset(size.width * 0.56f, 0f),
        radius = size.width * 0.77f,
    )
    // The center sits below the bottom edge by 0.68 of the radius, so only the top rim shows; at
    // width 400 the radius is 308, the center is 209.44 below the edge, and the glow reaches 98.56
    // up into view.
    val bottomGlow = Brush.radialGradient(
        colors = listOf(Cobalt.copy(alpha = 0.13f), Color.Transparent),
        center = Offset(size.width * 0.60f, size.height + 0.68f * (size.width * 0.77f)),
        radius = size.width * 0.77f,
    )
    onDrawBehind {
        drawRect(Paper)
        drawRect(topGlow)
        drawRect(bottomGlow)
    }
}

internal fun Modifier.phoneGlass(radius: Int = 22): Modifier {
    val shape = RoundedCornerShape(radius.dp)
    // Clipping comes before background so the gradient stays inside the rounded corners, and the
    // border reuses the same shape.
    return clip(shape)
        .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.64f), Color.White.copy(alpha = 0.34f))))
        .border(1.dp, Color.White.copy(alpha = 0.90f), shape)
}

@Composable
internal fun PhoneBrandMark(modifier: Modifier = Modifier) {
    // A null contentDescription marks the image as decorative for accessibility.
    Image(
        painter = painterResource(Res.drawable.omnishare_brand),
        contentDescription = null,
        modifier = modifier,
    )
}

@Composable
internal fun PhoneHeader(title: String, onBack: (() -> Unit)? = null, backEnabled: Boolean = true) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth().phoneGlass(radius = 17).defaultMinSize(minHeight = 42.dp).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // backEnabled only changes clickability and tint, and has no effect without onBack.
            if (onBack != null) PhoneHeaderIcon(Symbol.Back, "Back", backEnabled, onBack)
            Text(
                title,
                modifier = Modifier.weight(1f).padding(start = if (onBack == null) 6.dp else 0.dp, end = 4.dp),
                color = PhoneInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp,
            )
        }
    }
}

@Composable
private fun PhoneHeaderIcon(symbol: Symbol, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(width = 32.dp, height = 42.dp)
            .semantics(mergeDescendants = false) { contentDescription = label }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Glyph(
            symbol,
            modifier = Modifier.size(18.dp),
            color = if (enabled) PhoneInk else PhoneMuted,
        )
    }
}

@Composable
internal fun PhoneActionTray(content: @Composable ColumnScope.() -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth().phoneGlass(radius = 19).padding(horizontal = 9.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
