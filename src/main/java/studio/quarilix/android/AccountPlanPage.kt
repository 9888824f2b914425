/*
 * Shows a device account's transfer allowance card and a full-screen plan dialog, both derived
 * from the account's panel. A link counts only when the panel is Linked and the link is verified.
 * The page keeps a clock state that a coroutine advances at entitlement expiry, so the active
 * entitlement is recomputed then. While the panel is Pending and the app is in the foreground, it
 * polls the account.
 */
package studio.quarilix.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// This file holds the account allowance card and the account plan page,
// with its dialog and surface, together with a few small state helpers.
@Composable
internal fun AccountAllowance(
    account: DeviceAccount,
    onShowPlans: () -> Unit,
    rewardAd: TransferRewardAd?,
    onReward: (TransferRewardAd) -> Unit,
    onRefresh: () -> Unit
) {
    val panel = account.panel
    val linked = panel as? DevicePanel.Linked
    // An unverified link yields null, so the card shows no plan and isLinked is false.
    val status = linked?.status?.takeIf { account.linkVerified }
    PlanAllowanceCard(
        allowance = account.allowance,
        linkedPlan = status?.activeEntitlement(System.currentTimeMillis())?.plan,
        isLinked = status != null,
        rewardAd = rewardAd,
        onReward = onReward,
        onRefresh = onRefresh,
        heading = "Transfer allowance",
        onShowPlans = onShowPlans
    )
}

@Composable
internal fun AccountPlanPage(
    account: DeviceAccount,
    scope: CoroutineScope,
    inForeground: Boolean,
    page: AccountPage,
    ad: TransferRewardAd?,
    onReward: (TransferRewardAd) -> Unit,
    onClose: () -> Unit
) {
    val panel = account.panel
    val linked = panel as? DevicePanel.Linked
    val status = linked?.status
    // Keyed on panel, so a new panel restarts the clock from the current time.
    val now = remember(panel) { mutableLongStateOf(System.currentTimeMillis()) }
    val activeEntitlement = status?.activeEntitlement(nowValue(now))
        ?.takeIf { account.linkVerified }
    LaunchedEffect(panel) {
        // Without an entitlement expiry, no timer runs.
        val finish = status?.entitlement?.expiresAtMs ?: return@LaunchedEffect
        // An expiry already past clamps to 0, so the clock updates at once.
        val wait = (finish - System.currentTimeMillis()).coerceAtLeast(0L)
        delay(wait)
        // This write recomposes the page and re-evaluates activeEntitlement against the new time.
        now.longValue = System.currentTimeMillis()
    }
    // Saved across recreation, but reset whenever the page argument changes.
    val current = rememberSaveable(page) { mutableStateOf(page) }
    val connecting = panel is DevicePanel.Pending
    // Changing any key cancels the running loop and restarts the check.
    LaunchedEffect(account, inForeground, connecting) {
        if (!(inForeground && connecting)) return@LaunchedEffect
        while (true) {
            // Polls every 5 s normally and every 15 s while the account reports an issue.
            delay(if (account.issue == null) 5000 else 15000L)
            account.refresh()
        }
    }
    // From another page, dismissing first returns to the starting page. Only from that page does
    // it call onClose.
    val closeCurrentPage = {
        if (pageOf(current) == page) onClose() else current.value = page
    }
    Dialog(
        onDismissRequest = { closeCurrentPage() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = AccountColors.background
        ) {
            AccountPlanContent(
                closeCurrentPage,
                current,
                activeEntitlement,
                account,
                inForeground,
                status,
                ad,
                onReward,
                scope,
                panel
            )
        }
    }
}

/**
 * Reading longValue here subscribes the caller to clock updates.
 */
private fun nowValue(state: MutableLongState): Long = state.longValue

private fun pageOf(state: MutableState<AccountPage>): AccountPage = state.value
