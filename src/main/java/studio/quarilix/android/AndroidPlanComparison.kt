/*
 * Shows a plan comparison screen: a heading, one card for each of the two listed plans, a note
 * that purchases are managed on iPhone, and a button. The caller passes the account's current plan
 * and a callback. The card whose plan equals that value gets a different background and a "Current
 * plan" label.
 */
package studio.quarilix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The function has no outer container of its own, so its children go straight into the caller's
 * layout, and the caller's layout sets their order and spacing. A null plan matches neither card,
 * so no card is highlighted.
 */
@Composable
internal fun AndroidPlanComparison(plan: DevicePlan?, onBack: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Send more, every day", fontSize = 29.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp)
        Text(
            "One plan follows your Quarilix account.",
            color = AccountColors.onSurfaceVariant,
            fontSize = 14.sp
        )
    }
    // One card per plan, the active one highlighted
    listOf(DevicePlan.Unlimited, DevicePlan.FiveGB).forEach { candidate ->
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(19.dp),
            color = if (plan == candidate) AccountColors.secondaryContainer else AccountColors.surface,
            border = BorderStroke(1.dp, AccountColors.outline)
        ) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(candidate.title, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    // The label appears only when the passed plan equals this card's plan. The
                    // same check picks the card's background colour.
                    if (plan == candidate) {
                        Text("Current plan", color = AccountColors.primary, fontSize = 11.sp)
                    }
                }
                // Any card that isn't Unlimited gets the 5 GB text. With only these two cards in
                // the list, that means the FiveGB card.
                Text(
                    if (candidate == DevicePlan.Unlimited) "Unlimited wireless transfers" else "5 GB of wireless transfers each day",
                    color = AccountColors.onSurfaceVariant,
                    fontSize = 13.sp
                )
                // This line reads the same on both cards.
                Text(
                    "Unlimited cable transfers · No ads",
                    color = AccountColors.onSurfaceVariant,
                    fontSize = 13.sp
                )
            }
        }
    }
    Text(
        "Manage purchases and check live prices in Quarilix on your iPhone.",
        color = AccountColors.onSurfaceVariant
    )
    // The button's only action is to call onBack; nothing on this screen starts a purchase.
    OutlinedButton(
        onClick = onBack,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = RoundedCornerShape(13.dp),
        border = BorderStroke(1.dp, AccountColors.outline)
    ) { Text("Purchases open on iPhone", color = AccountColors.onSurfaceVariant) }
}
