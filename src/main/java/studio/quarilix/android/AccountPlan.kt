package studio.quarilix.android

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

val AccountColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF1034E6),
    secondaryContainer = Color(0xFFE9EEFF),
    background = Color(0xFFF4F6FC),
    surface = Color.White,
    onSurface = Color(0xFF121B32),
    onSurfaceVariant = Color(0xFF52617A),
    outline = Color(0xFFDAE2F0),
)

@Composable
fun AndroidAccountShell(
    account: DeviceAccount,
    inForeground: Boolean,
    hasTransferHandoff: Boolean,
    externalTransferFlow: Boolean,
    transferActive: Boolean,
    content: @Composable (
        broker: @Composable () -> Unit,
        reward: @Composable () -> Unit,
        dialogs: @Composable () -> Unit,
        overlay: @Composable () -> Unit,
        completion: @Composable () -> Unit,
        onImagePicker: () -> Unit,
    ) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var page by rememberSaveable { mutableStateOf<AccountPage?>(null) }
    val linked = account.panel is DevicePanel.Linked
    val rewardAd = rememberTransferRewardAd()
    val openPlans = { page = AccountPage.Plans }
    val openImagePicker: () -> Unit = { scope.launch { account.pickImageBytes() } }
    val unlockWithReward: (TransferRewardAd) -> Unit = { ad -> scope.launch { account.grantTransferReward(ad) } }

    // A transfer handoff closes any open account page.
    LaunchedEffect(hasTransferHandoff) {
        if (hasTransferHandoff) {
            page = null
        }
    }

    LaunchedEffect(account, inForeground) {
        if (inForeground) account.refresh()
    }

    // Refreshes the allowance once, then polls it every 10 seconds while linked.
    LaunchedEffect(account, account.allowanceVersion, inForeground, linked, transferActive) {
        // The effect restarts whenever a key changes, which cancels the running delay loop. Going
        // to the background, a transfer starting or a bumped allowanceVersion therefore stops
        // polling or starts a fresh refresh.
        if (!inForeground || transferActive) return@LaunchedEffect
        account.allowance.refresh()
        if (!linked) return@LaunchedEffect
        while (true) {
            delay(10_000)
            account.allowance.refresh()
        }
    }

    // This state means the device is linked but the allowance still asks for a link, so the
    // account is refreshed to catch up.
    val linkedNeedsAllowance = linked && account.allowance.state == AllowanceState.LinkRequired
    LaunchedEffect(account, inForeground, linkedNeedsAllowance) {
        if (inForeground && linkedNeedsAllowance) account.refresh()
    }

    val allowanceState = account.allowance.state
    // Disabled and LinkRequired count as the free plan, so ads stay allowed until a paid plan is
    // reported.
    val freePlan = allowanceState == AllowanceState.Disabled ||
        allowanceState == AllowanceState.LinkRequired ||
        (allowanceState is AllowanceState.Available &&
            allowanceState.snapshot.plan == AllowancePlan.Free)
    val advertisingAllowed = inForeground && !hasTransferHandoff &&
        !externalTransferFlow &&
        !account.working && !account.allowance.rewarding && account.issue == null &&
        freePlan && permitsAds(account.panel, System.currentTimeMillis(), account.linkVerified)
    // Banners show only when no page is open and no transfer runs. The hosted banner also needs
    // the Unlinked panel.
    val brokerVisible = advertisingAllowed && !transferActive && page == null
    val advertising = rememberAndroidAdvertising(
        enabled = advertisingAllowed,
        bannerVisible = brokerVisible,
        hostedBannerVisible = brokerVisible && account.panel == DevicePanel.Unlinked,
    )

    MaterialTheme(colorScheme = AccountColors, typography = OmniShareAndroidTypography) {
        // These slots are passed by position, so their order must match the content parameters.
        content(
            @Composable {
                AndroidBroker(
                    account = account,
                    advertising = advertising,
                    page = page ?: return@Composable,
                    onClose = { page = null },
                    onUpgrade = { item -> page = AccountPage.Upgrade(item) },
                    onRedeem = { page = AccountPage.Redeem(window = it) },
                    onAllowance = { page = AccountPage.Allowance },
                    onIssues = { page = AccountPage.Issues },
                    onAbout = { page = AccountPage.About },
                    onLegal = { page = AccountPage.Legal },
                    onDiagnostics = { page = AccountPage.Diagnostics },
                    onRetryUpgrade = { item -> page = AccountPage.Upgrade(item) },
                    onRewardedUnlock = {
                        scope.launch {
                            val outcome = account.grantRewardedUnlockAfter(rewardAd)
                            // Any outcome other than Granted, including a failed or skipped ad,
                            // sends the user to the Unlock upgrade page instead.
                            if (outcome != UnlockOutcome.Granted) {
                                page = AccountPage.Upgrade(UpgradeItem.Unlock)
                            }
                        }
                    },
                )
            },
            @Composable { AndroidTransferRewardAdDialog(account, rewardAd, unlockWithReward) },
            @Composable { AndroidAccountWindows(account) { page = it } },
            @Composable {
                AndroidTransferOverlayHost(
                    account = account,
                    advertising = advertising,
                    bannerVisible = brokerVisible,
                    onPlans = openPlans,
                )
            },
            @Composable {
                AndroidAllowanceCompletionHost(
                    account = account,
                    inForeground = inForeground,
                )
            },
            openImagePicker,
        )
    }
}
