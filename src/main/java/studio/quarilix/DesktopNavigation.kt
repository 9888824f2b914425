/*
 * Draws a fixed-width sidebar: a header with a cobalt logo badge and the app name, then one
 * clickable row for each page. The caller owns the current page and hears about a choice only
 * through onSelect, so nothing changes on screen until the caller passes a new page back. The
 * enabled flag applies to every row at once.
 */
package studio.quarilix

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Selection is by equality with page. If page is not in pages, no row is highlighted. If pages
 * holds duplicates, every equal row is highlighted.
 */
@Composable
private fun DesktopNavigation(pages: List<Page>, page: Page, enabled: Boolean, onSelect: (Page) -> Unit) {
    Column(
        Modifier
            .width(178.dp)
            .fillMaxHeight()
            .background(SurfaceWhite)
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 7.dp, end = 0.dp, top = 14.dp, bottom = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Box(
                Modifier
                    .size(33.dp)
                    .background(Cobalt, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Glyph(Symbol.Link, Modifier.size(18.dp), Color.White)
            }
            Text("Quarilix", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        }
        // Rows follow the list's order, below the header.
        pages.forEach { item ->
            val selected = page == item
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (selected) BlueWash else Color.Transparent)
                    .semantics { this.selected = selected }
                    .clickable(enabled = enabled, role = Role.Tab) { onSelect(item) }
                    .defaultMinSize(minHeight = 47.dp)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and label share one colour, so they always change together.
                val color = if (selected) Cobalt else Muted
                Glyph(item.symbol, Modifier.size(19.dp), color)
                Text(item.label, color = color, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium)
            }
        }
    }
}
