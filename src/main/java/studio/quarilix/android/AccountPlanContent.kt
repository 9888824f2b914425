/*
 * Builds the account screen from one page selector held in pageState: a translucent header card,
 * then a width-capped scrolling column whose contents switch between the plan comparison, linked
 * devices and the account overview. Moving between these pages works by writing a new AccountPage
 * into pageState, which recomposes this body with another branch. The overview branch also starts
 * allowance refreshes on the caller's scope. A null entitlement reaches the plan-aware children as
 * a null plan.
 */
package studio.quarilix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the account screen: the header card on top, then a scrolling column that shows
// the plan comparison, the linked devices or the account overview for the current page.
@Composable
internal fun AccountPlanContent(
    onBack: () -> Unit,
    pageState: MutableState<AccountPage>,
    entitlement: DeviceEntitlement?,
    account: DeviceAccount,
    inForeground: Boolean,
    linkStatus: DeviceLinkStatus?,
    rewardAd: TransferRewardAd?,
    onReward: (TransferRewardAd) -> Unit,
    scope: CoroutineScope,
    panel: DevicePanel,
) {
    // Theme values for background, surface, outline and secondary text come from AccountColors,
    // while the sandbox label below takes its colour from MaterialTheme instead.
    val colors = AccountColors
    // The gradient is tinted only over the top 24% of the height, since stops 0.24 and 1 share
    // colors.background. The background is applied before the inset padding, so it paints behind
    // the system bars while the content stays inside the safe drawing area.
    Column(
        modifier =
            Modifier
                .background(
                    Brush.verticalGradient(
                        0f to Color(0xFFD7E0FA),
                        0.24f to colors.background,
                        1f to colors.background,
                    ),
                ).windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // fillMaxWidth comes before the 12dp horizontal padding, so the card spans the width minus
        // 12dp on each side. The 58% white lets the gradient show through.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            shape = RoundedCornerShape(17.dp),
            color = Color.White.copy(alpha = 0.58f),
            border = BorderStroke(1.dp, Color.White),
        ) {
            // The title button is the header's only content and stays visible on all three pages.
            AccountPlanTitleButton(onBack, pageState)
        }
        // weight(1f) gives this Box all height left below the header. This bounds the scrolling
        // column so it can scroll instead of growing past the screen.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn(max = 560.dp) before fillMaxWidth caps the column on wide screens, where the
            // Box's TopCenter alignment centres it. The padding comes after verticalScroll, so it
            // sits inside the scrolled content and moves with it.
            Column(
                modifier =
                    Modifier
                        .widthIn(max = 560.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Reading pageState.value here makes the body recompose on every page change. Any
                // page other than Plans or Devices falls through to the account overview.
                if (pageState.value == AccountPage.Plans) {
                    AndroidPlanComparison(entitlement?.plan, onBack)
                } else if (pageState.value == AccountPage.Devices) {
                    // The trailing lambda returns from the devices list to the Account page.
                    AndroidLinkedDevices(account, inForeground) { pageState.value = AccountPage.Account }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(
                            "Your account",
                            modifier = Modifier.semantics { heading() },
                            fontSize = 29.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = (-0.8).sp,
                            lineHeight = 36.sp,
                        )
                        Text(
                            "Link your iPhone\u2019s Quarilix account to share its free or paid transfer allowance.",
                            color = colors.onSurfaceVariant,
                            fontSize = 14.sp,
                            lineHeight = 17.sp,
                        )
                    }
                    // The label appears only for the Sandbox environment; any other environment
                    // shows nothing here.
                    if (account.environment == DeviceLinkEnvironment.Sandbox) {
                        Text("Sandbox test account", color = MaterialTheme.colorScheme.primary)
                    }
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        color = colors.surface,
                        border = BorderStroke(1.dp, colors.outline),
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            AccountProfileIcon(Modifier.size(56.dp))
                            // Linked is matched by type, so any DevicePanel.Linked instance
                            // qualifies, while Unlinked is matched by equality. Any other panel
                            // shows "Account link".
                            Text(
                                when {
                                    panel is DevicePanel.Linked -> "Linked device"
                                    panel == DevicePanel.Unlinked -> "You\u2019re using Quarilix as a guest"
                                    else -> "Account link"
                                },
                                modifier = Modifier.semantics { heading() },
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            AccountLinkActions(account, scope, panel, entitlement)
                        }
                    }
                    // isLinked needs both a non-null linkStatus and a verified account. A present
                    // linkStatus with linkVerified false still passes false. onRefresh runs
                    // refreshAccountPlanAllowance in a coroutine on the passed-in scope.
                    PlanAllowanceCard(
                        allowance = account.allowance,
                        linkedPlan = entitlement?.plan,
                        isLinked = linkStatus != null && account.linkVerified,
                        rewardAd = rewardAd,
                        onReward = onReward,
                        onRefresh = { scope.launch { refreshAccountPlanAllowance(account) } },
                        onShowPlans = { pageState.value = AccountPage.Plans },
                    )
                    // This opens the same Plans page as the card's onShowPlans.
                    OutlinedButton(
                        onClick = { pageState.value = AccountPage.Plans },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        shape = RoundedCornerShape(13.dp),
                        border = BorderStroke(1.dp, colors.outline),
                    ) { Text("Compare plans") }
                    // Opens the Devices page. The callback passed at the Devices branch brings the
                    // user back to Account.
                    OutlinedButton(
                        onClick = { pageState.value = AccountPage.Devices },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        shape = RoundedCornerShape(13.dp),
                        border = BorderStroke(1.dp, colors.outline),
                    ) { Text("My devices") }
                }
            }
        }
    }
}
