package studio.quarilix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val AccountColors: ColorScheme = darkColorScheme()

private val launchRefreshAllowance: (CoroutineScope, DeviceAccount) -> Unit = { scope, account -> scope.launch { refreshAllowance(account) } }
private val launchWatchReward: (CoroutineScope, DeviceAccount, TransferRewardAd) -> Unit = { scope, account, watched -> scope.launch { watchReward(account, watched) } }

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
    onReward: () -> Unit,
    ad: TransferRewardAd,
    onWatchReward: (TransferRewardAd) -> Unit,
    onWithdraw: () -> Unit,
    scope: CoroutineScope,
    adsRemoved: Boolean
) {
    // Keyed on both advertising and bannerState so the exit callback is rebuilt when either
    // changes; otherwise it would keep calling the old advertising with a stale bannerState.
    val onSendExit = remember(advertising, bannerState) {
        { advertising?.onSuccessfulSendExit(bannerState); Unit }
    }
    shell(
        {
            // Remembered per state so the click lambdas keep the same identity across
            // recompositions.
            val onAccount = remember(state) { { androidAccountShellLambda2(state, AccountPage.Account) } }
            val onDevices = remember(state) { { androidAccountShellLambda2(state, AccountPage.Devices) } }
            AndroidAccountSettings(account, onAccount, onDevices, onReward, ad, onWatchReward, onWithdraw)
        },
        {
            AccountAllowance(account, onReward, ad, onWatchReward, onWithdraw)
        },
        {
            // Both banner slots stay empty when advertising is null; the second banner differs
            // only by the extra true argument.
            if (advertising != null) {
                advertising.Banner(bannerState)
            }
        },
        {
            if (advertising != null) {
                advertising.Banner(bannerState, true)
            }
        },
        {
            // The link prompt is hidden once the account is verified and linked.
            if (!(account.linkVerified && account.panel is DevicePanel.Linked)) {
                val onOpenAccount = remember(state) { { androidAccountShellLambda2(state, AccountPage.Account) } }
                // Uses the fixed dark AccountColors, not the surrounding theme's colors.
                val scheme = AccountColors
                Surface(
                    onClick = onOpenAccount,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = scheme.surface,
                    border = BorderStroke(1.dp, scheme.outline)
                ) {
                    Text(S.linkDevice)
                }
            }
        },
        onSendExit
    )
    val page = androidAccountShellLambda1(state)
    if (page != null) {
        // The close callback passes null to androidAccountShellLambda2, so the page is shown only
        // while androidAccountShellLambda1 returns a non-null page.
        AccountPlanPage(account, scope, adsRemoved, page, ad, onWatchReward, remember(state) { { androidAccountShellLambda2(state, null) } })
    }
}
