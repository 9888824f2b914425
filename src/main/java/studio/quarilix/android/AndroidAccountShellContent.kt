/*
 * Wires a device account's settings, allowance, ad banners and link prompt into a caller-supplied
 * shell layout, and shows whichever plan page a shared MutableState<AccountPage?> holds. The
 * settings slot writes Account or Devices into that state, the link prompt writes Account, and the
 * plan page's close callback writes null, so one state value decides which page appears. Two
 * top-level lambdas start coroutines in a given scope that refresh the allowance or handle a
 * watched reward ad for an account.
 */
package studio.quarilix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts the allowance refresh without blocking the caller; the job belongs to the given scope, so
 * cancelling that scope cancels the refresh.
 */
internal val launchRefreshAllowance: (CoroutineScope, DeviceAccount) -> Unit = { scope, account -> scope.launch { refreshAndroidAccountShellAllowance(account) } }
/**
 * Handles the watched reward in a new coroutine in the given scope, passing both the account and
 * the ad that was watched.
 */
internal val launchWatchReward: (CoroutineScope, DeviceAccount, TransferRewardAd) -> Unit = { scope, account, watched -> scope.launch { watchAndroidAccountShellReward(account, watched) } }

// Fills the shell's five slots (settings, allowance, two banners, link prompt) and
// overlays the selected plan page, if any.
@Composable
internal fun AndroidAccountShellContent(
    shell: @Composable (
        @Composable () -> Unit,
        @Composable () -> Unit,
        @Composable () -> Unit,
        @Composable () -> Unit,
        @Composable () -> Unit,
        () -> Unit
    ) -> Unit,
    advertising: AndroidAdvertising?,
    bannerState: Boolean,
    account: DeviceAccount,
    state: MutableState<AccountPage?>,
    onShowPlans: () -> Unit,
    ad: TransferRewardAd?,
    onWatchReward: (TransferRewardAd) -> Unit,
    onRefresh: () -> Unit,
    scope: CoroutineScope,
    inForeground: Boolean
) {
    // Keyed on advertising and bannerState, so the callback is rebuilt only when either changes.
    // The trailing Unit gives the lambda a Unit result to match the shell's () -> Unit parameter.
    // With no advertising the call does nothing.
    val onSendExit = remember(advertising, bannerState) {
        { advertising?.onSuccessfulSendExit(bannerState); Unit }
    }
    // Arguments are positional: settings, allowance, first banner, second banner, link prompt,
    // then the send-exit callback, so reordering these lambdas moves content between shell slots.
    shell(
        {
            // Remembered on state so that each recomposition passes the same lambda instances to
            // AndroidAccountSettings.
            val onAccount = remember(state) { { state.value = AccountPage.Account } }
            val onDevices = remember(state) { { state.value = AccountPage.Devices } }
            AndroidAccountSettings(account, onAccount, onDevices, onShowPlans, ad, onWatchReward, onRefresh)
        },
        {
            AccountAllowance(account, onShowPlans, ad, onWatchReward, onRefresh)
        },
        {
            // Without advertising this slot emits nothing.
            if (advertising != null) {
                advertising.Banner(bannerState)
            }
        },
        {
            if (advertising != null) {
                // Uses the same banner state as the first banner slot, with true as an extra
                // argument to Banner.
                advertising.Banner(bannerState, true)
            }
        },
        {
            // The link prompt is hidden once the account is verified and linked.
            if (!(account.linkVerified && account.panel is DevicePanel.Linked)) {
                // Opens the same Account page as the settings slot's onAccount.
                val onOpenAccount = remember(state) { { state.value = AccountPage.Account } }
                // Uses the fixed AccountColors, not the surrounding theme's colors.
                val scheme = AccountColors
                Surface(
                    onClick = onOpenAccount,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = scheme.surface,
                    border = BorderStroke(1.dp, scheme.outline)
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AccountProfileIcon(Modifier.size(38.dp))
                        // weight(1f) gives the text column the width left over after the 38dp icon
                        // and the trailing glyph.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text("Link an Quarilix account", fontWeight = FontWeight.SemiBold)
                            Text(
                                "Use your iPhone\u2019s transfer allowance on this device.",
                                color = AccountColors.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text("\u203a", color = AccountColors.primary, fontSize = 21.sp)
                    }
                }
            }
        },
        onSendExit
    )
    // Reading state.value during composition subscribes this composable to the state, so setting
    // or clearing the page recomposes it.
    val page = state.value
    if (page != null) {
        // The close callback sets the state to null, so the page is shown only while the state
        // holds a page.
        AccountPlanPage(account, scope, inForeground, page, ad, onWatchReward, remember(state) { { state.value = null } })
    }
}
