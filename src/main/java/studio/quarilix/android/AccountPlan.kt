/*
 * Wraps the account screens in a themed shell that keeps the device account fresh and decides when
 * ads may show. The open account page lives in saveable state, effects refresh the account and
 * poll its allowance while foregrounded, and ad eligibility is derived from plan, panel and
 * transfer flags. All of this, plus reward and refresh callbacks, goes to
 * AndroidAccountShellContent with the caller's content slot.
 */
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

/**
 * Color scheme applied to the account pages by the shell's MaterialTheme; slots not set here keep
 * the lightColorScheme defaults.
 */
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
internal fun AndroidAccountShell(
    deviceAccount: DeviceAccount,
    inForeground: Boolean,
    hasIncomingRequest: Boolean,
    externalTransferFlow: Boolean,
    transferActive: Boolean,
    content: @Composable (
        settingsAccessory: @Composable () -> Unit,
        homeAllowance: @Composable () -> Unit,
        passiveFooter: @Composable () -> Unit,
        settingsFooter: @Composable () -> Unit,
        connectAccessory: @Composable () -> Unit,
        onSuccessfulSendExit: () -> Unit,
    ) -> Unit,
) {
    val account = deviceAccount
    val scope = rememberCoroutineScope()
    // Null means no account page is open; the state object itself is passed down so the content
    // can change the page.
    val pageState = rememberSaveable { mutableStateOf<AccountPage?>(null) }
    var page by pageState
    val linked = account.panel is DevicePanel.Linked
    val rewardAd = rememberTransferRewardAd()
    val openPlans = { page = AccountPage.Plans }

    // An incoming pairing link or share closes any open account page.
    LaunchedEffect(hasIncomingRequest) {
        if (hasIncomingRequest) {
            page = null
        }
    }

    // Refreshes once each time the account changes or the app returns to the foreground.
    LaunchedEffect(account, inForeground) {
        if (inForeground) account.refresh()
    }

    // Refreshes the allowance once, then polls it every 10 seconds while linked.
    LaunchedEffect(account, account.allowanceVersion, inForeground, linked, transferActive) {
        // Because transferActive is a key, starting a transfer cancels the polling loop, and
        // ending it restarts with a fresh refresh.
        if (!inForeground || transferActive) return@LaunchedEffect
        account.allowance.refresh()
        if (!linked) return@LaunchedEffect
        while (true) {
            delay(10_000)
            account.allowance.refresh()
        }
    }

    // A linked device still reporting LinkRequired triggers a full account refresh when this flag
    // turns true.
    val linkedNeedsAllowance = linked && account.allowance.state == AllowanceState.LinkRequired
    LaunchedEffect(account, inForeground, linkedNeedsAllowance) {
        if (inForeground && linkedNeedsAllowance) account.refresh()
    }

    val allowanceState = account.allowance.state
    // Disabled or LinkRequired allowances count as free, so ads are considered unless a paid plan
    // is confirmed.
    val freePlan = allowanceState == AllowanceState.Disabled ||
        allowanceState == AllowanceState.LinkRequired ||
        (allowanceState is AllowanceState.Available &&
            allowanceState.snapshot.plan == AllowancePlan.Free)
    val advertisingAllowed = inForeground && !hasIncomingRequest &&
        !externalTransferFlow &&
        !account.working && !account.allowance.rewarding && account.issue == null &&
        freePlan && account.panel.permitsAds(System.currentTimeMillis(), account.linkVerified)
    // Opening any account page, such as Plans, stops preloading even while ads stay eligible.
    val brokerVisible = advertisingAllowed && !transferActive && page == null
    val advertising = rememberAndroidAdvertising(
        eligible = advertisingAllowed,
        preload = brokerVisible,
        requestInitialConsent = brokerVisible && account.panel == DevicePanel.Unlinked,
    )

    MaterialTheme(colorScheme = AccountColors, typography = OmniShareAndroidTypography) {
        AndroidAccountShellContent(
            content, advertising, brokerVisible, account, pageState, openPlans, rewardAd,
            { ad -> launchWatchReward(scope, account, ad) },
            { launchRefreshAllowance(scope, account) },
            scope, inForeground,
        )
    }
}
