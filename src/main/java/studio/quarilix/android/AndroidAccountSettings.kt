/*
 * Builds the account part of a settings screen as one vertical stack: a status card, an allowance
 * block and two full-width buttons. The card's title, subtitle and badge all depend on a single
 * linked flag, which is computed once from the account at the start of each composition. Nothing
 * is stored or changed here; every user action, from opening plans to claiming a reward or
 * refreshing, is handed back to the caller through the lambdas passed in.
 */
package studio.quarilix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Account card, allowance section and the two action buttons.
@Composable
internal fun AndroidAccountSettings(
    account: DeviceAccount,
    onShowAccount: () -> Unit,
    onShowDevices: () -> Unit,
    onShowPlans: () -> Unit,
    rewardAd: TransferRewardAd?,
    onReward: (TransferRewardAd) -> Unit,
    onRefresh: () -> Unit
) {
    // Both conditions must hold, so a Linked panel whose link is not verified still shows the
    // unlinked wording and no Synced badge.
    val linked = account.panel is DevicePanel.Linked && account.linkVerified
    // The 13dp spacing sits between the card, the allowance block and each button, so all four
    // sections are evenly separated.
    Column(
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(19.dp),
            border = BorderStroke(1.dp, AccountColors.outline)
        ) {
            // The 74dp minimum keeps the card the same height when both text lines are short,
            // while still letting it grow if the subtitle wraps.
            Row(
                modifier = Modifier
                    .heightIn(min = 74.dp)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar circle has a fixed size and a literal label, so it looks the same for
                // every account.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(AccountColors.secondaryContainer, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text("OW", color = AccountColors.primary, fontWeight = FontWeight.Bold)
                }
                // Weight 1f gives the text column all width left after the avatar, which pushes
                // the badge to the end of the row and makes long text wrap rather than crowd the
                // badge out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        if (linked) "Linked device" else "This device",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        lineHeight = 20.sp
                    )
                    Text(
                        if (linked) "Quarilix plan is synced" else "Link an account to sync your plan",
                        color = AccountColors.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
                // With no badge, the text column simply fills the whole remaining width.
                if (linked) {
                    Text(
                        "Synced",
                        modifier = Modifier
                            .background(Color(0xFFE1F5ED), CircleShape)
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        color = Color(0xFF087052),
                        fontSize = 11.sp,
                        lineHeight = 14.sp
                    )
                }
            }
        }
        // The plan, reward and refresh callbacks and the nullable ad pass through unchanged; this
        // composable never inspects them itself.
        AccountAllowance(account, onShowPlans, rewardAd, onReward, onRefresh)
        // Both buttons share the 48dp minimum height and the 13dp corner shape, so they line up as
        // one pair.
        Button(
            onClick = onShowAccount,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AccountColors.primary)
        ) { Text("Account and plans", fontSize = 14.sp, fontWeight = FontWeight.Normal) }
        OutlinedButton(
            onClick = onShowDevices,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            shape = RoundedCornerShape(13.dp),
            border = BorderStroke(1.dp, AccountColors.outline)
        ) { Text("My devices") }
    }
}
