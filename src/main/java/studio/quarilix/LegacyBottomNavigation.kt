/*
 * Draws a bottom navigation row of four fixed pages, highlighting the one that matches the current
 * page. Each tab is an equal-width column with a glyph and a label, and tapping a tab reports its
 * page through a callback.
 */
package studio.quarilix

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
 * List order sets the left-to-right tab order, and only these four pages get a tab. If the current
 * page is not one of them, no tab is highlighted.
 */
private val LegacyPages = listOf(Page.Home, Page.Transfer, Page.Activity, Page.Help)

/**
 * Keeps no selection state of its own. The caller must pass the new page back for the highlight to
 * move. Tapping the tab that is already selected still calls onSelect, and when enabled is false
 * no tab responds to taps.
 */
@Composable
private fun BottomNavigation(page: Page, enabled: Boolean, onSelect: (Page) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(SurfaceWhite).padding(horizontal = 7.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        LegacyPages.forEach { navigationPage ->
            val selected = page == navigationPage
            val color = if (selected) Cobalt else Muted
            // weight(1f) splits the row width evenly among the four tabs. Clipping comes before
            // background and clickable, so the wash and the press ripple both keep the rounded
            // corners. The semantics flag exposes the selected state to accessibility services.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (selected) BlueWash else Color.Transparent)
                    .semantics { this.selected = selected }
                    .clickable(enabled = enabled, role = Role.Tab) { onSelect(navigationPage) }
                    .defaultMinSize(minHeight = 52.dp)
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Glyph(navigationPage.symbol, Modifier.size(18.dp), color)
                Text(navigationPage.label, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
