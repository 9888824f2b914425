/*
 * Draws a centred dock row, capped at 600dp wide, with one equal-width tab for each entry in
 * AndroidDockPages. Each tab shows a glyph and a label, and tapping it passes that page to
 * onSelect. The tab matching the page argument is highlighted, so the dock keeps no selection of
 * its own, and the caller must feed the new page back in for the highlight to move. When enabled
 * is false, every tab stops responding.
 */
package studio.quarilix

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This list sets the dock's order and contents, and Page.Transfer is not in it. Adding an entry
 * narrows every item.
 */
private val AndroidDockPages = listOf(Page.Home, Page.Activity, Page.Settings)

/**
 * Tapping the item that is already selected still calls onSelect with the same page.
 */
@Composable
internal fun PhoneNavigation(
    page: Page,
    enabled: Boolean,
    onSelect: (Page) -> Unit,
) {
    // On windows wider than 600dp plus this padding, the capped row sits in the middle with empty
    // space on both sides.
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The padding comes after phoneGlass, so it insets the items within that styled area.
        // selectableGroup marks the items as one set of choices for accessibility.
        Row(
            modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth().phoneGlass(22)
                .selectableGroup()
                .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // If page is not one of AndroidDockPages, no item shows as selected.
            AndroidDockPages.forEach { item ->
                val selected = item == page
                // The glyph and the label share this color, so both switch together when the
                // selection changes.
                val color = if (selected) PhoneBlue else PhoneMuted
                // weight(1f) gives each dock page an equal share of the row. Clipping comes before
                // background and clickable so the wash and the touch feedback are both rounded.
                // The selected state and Role.Tab let accessibility services announce the current
                // page, and the 44dp minimum height keeps the touch target usable.
                Column(
                    modifier = Modifier.weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) PhoneBlueWash else Color.Transparent)
                        .semantics { this.selected = selected }.clickable(
                            enabled = enabled,
                            role = Role.Tab,
                            onClick = { onSelect(item) },
                        ).defaultMinSize(minHeight = 44.dp).padding(horizontal = 2.dp, vertical = 3.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Glyph(item.symbol, Modifier.size(19.dp), color)
                    // The label has no line limit, so a long label wraps within the item's equal
                    // share of the row.
                    Text(item.label, color = color, fontSize = 10.sp, fontWeight = FontWeight.Medium, lineHeight = 13.sp)
                }
            }
        }
    }
}
