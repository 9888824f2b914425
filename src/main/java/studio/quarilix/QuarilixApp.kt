/*
 * Builds the Quarilix app shell. QuarilixApp creates the service and screen state from a
 * TransferPlatform and works out which transfer path applies: same-Wi-Fi pairing, a nearby handoff
 * to a typed code, or plain receiving. It then runs the effects that start discovery, verify a
 * receiver, watch the local inbox and take in shared files or pairing links. It passes that state
 * to QuarilixAppContent, which animates between pages and lays out footers and navigation. Page
 * changes go through selectPage, receipts are added through addReceipts, and activity is reported
 * through notifyTransferActivity after each composition.
 */
package studio.quarilix

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

private val AndroidPages = listOf(Page.Home, Page.Transfer, Page.Activity, Page.Settings)
private val AndroidDockPages = listOf(Page.Home, Page.Activity, Page.Settings)
/**
 * Help takes Settings' place off Android; the slide direction between pages comes from Page's
 * declaration order, not from the order of these lists.
 */
private val LegacyPages = listOf(Page.Home, Page.Transfer, Page.Activity, Page.Help)

/**
 * The optional callbacks and composable slots default to null or no-op, and a null slot simply
 * leaves its footer, accessory or report out. incomingPair and incomingFiles are one-shot inputs:
 * onPairHandled and onFilesHandled tell the caller when each has been consumed.
 */
@Composable
fun QuarilixApp(
    platform: TransferPlatform,
    incomingPair: String? = null,
    pairingQr: ((String) -> ImageBitmap)? = null,
    incomingFiles: SharedFileIntake? = null,
    isInForeground: Boolean = true,
    onFilesHandled: () -> Unit = {},
    onScanPairingQr: (() -> Unit)? = null,
    onPairHandled: () -> Unit = {},
    settingsAccessory: (@Composable () -> Unit)? = null,
    wirelessSendPolicy: WirelessSendPolicy? = null,
    homeFooter: (@Composable () -> Unit)? = null,
    onTransferActivityChanged: ((Boolean) -> Unit)? = null,
    passiveFooter: (@Composable () -> Unit)? = null,
    settingsFooter: (@Composable () -> Unit)? = null,
    onSuccessfulSendExit: (() -> Unit)? = null,
    onPassivePageSelected: (() -> Unit)? = null,
    homeAllowance: (@Composable () -> Unit)? = null,
    backNavigation: (@Composable (enabled: Boolean, onBack: () -> Unit) -> Unit)? = null,
    connectAccessory: (@Composable () -> Unit)? = null,
) {
    // This one string check picks the phone dock, the Android page list, the forced Wireless mode
    // for shared files and, together with the service default, the same-Wi-Fi path.
    val isAndroid = platform.kind == "android"
    val pages = if (isAndroid) AndroidPages else LegacyPages
    // The screen is keyed on the service, so a new platform or policy also builds a fresh screen
    // state with freshly restored invites.
    val service = remember(platform, wirelessSendPolicy) { QuarilixService(platform, wirelessSendPolicy) }
    val screen = remember(service) {
        TransferScreenState(
            // Restores the last invite of every mode that can still be read.
            TransferMode.entries.mapNotNull { mode ->
                runCatching { service.lastInvite(mode) }.getOrNull()?.let { mode to it }
            }.toMap(),
        )
    }
    val scope = rememberCoroutineScope()
    // The inbox is keyed on the platform, so swapping platforms clears the receipts; the current
    // page survives for the composition's lifetime.
    val inbox = remember(platform) { mutableStateOf(emptyList<Receipt>()) }
    val page = remember { mutableStateOf(Page.Home) }
    // androidNearby needs both Android and the service default; sameWifi also needs Wireless mode.
    // For example, Android with the default set but another mode chosen gives androidNearby true
    // and sameWifi false.
    val androidNearby = isAndroid && service.defaultsToSameWifi
    val sameWifi = androidNearby && screen.mode == TransferMode.Wireless
    val localNetwork = platform.localNetwork
    // The paired code is read whenever androidNearby holds, even outside Wireless mode, so Home
    // and the shared-file notice see it; sameWifiConnected keeps it only on the same-Wi-Fi path.
    val receivedSameWifiCode = if (androidNearby) localNetwork?.pairedCode?.collectAsState(null)?.value else null
    val sameWifiConnected = receivedSameWifiCode.takeIf { sameWifi }
    // Pin pairing is observed only while the same-Wi-Fi path has no paired peer; in every other
    // case it reads Idle whatever the flow holds.
    val pinPairing = if (sameWifi && sameWifiConnected == null) {
        localNetwork?.pinPairing?.collectAsState(PinPairingState.Idle)?.value ?: PinPairingState.Idle
    } else {
        PinPairingState.Idle
    }
    // The typed sender code counts as a handoff code only off the same-Wi-Fi path, with discovery
    // available, while sending in Wireless mode, and when the service says the code uses same
    // Wi-Fi; an exception from that check counts as no.
    val handoffCode = screen.senderCode.takeIf {
        !sameWifi && platform.nearbyDiscovery != null && service.defaultsToSameWifi &&
            screen.direction == Direction.Send && screen.mode == TransferMode.Wireless &&
            runCatching { service.usesSameWifi(it) }.getOrDefault(false)
    }
    val discovery = platform.nearbyDiscovery
    val discoveryState = discovery?.state?.collectAsState()?.value
    // The trailing if is the last operand of the chain. Discovery shows only in the foreground on
    // the Transfer page in Wireless mode: on the same-Wi-Fi path until a peer is paired, otherwise
    // only when sending without a handoff code.
    val discoveryVisible = isInForeground && page.value == Page.Transfer && service.defaultsToSameWifi &&
        screen.mode == TransferMode.Wireless &&
        if (sameWifi) sameWifiConnected == null else screen.direction == Direction.Send && handoffCode == null
    // discoveryVisible is a key, so each change disposes the old effect. onDispose reads the old
    // value, so stop runs only when the disposed effect had started discovery: true to false stops
    // it, and false to true only starts it.
    DisposableEffect(discovery, discoveryVisible) {
        if (discoveryVisible) discovery?.start()
        onDispose {
            if (discoveryVisible) discovery?.stop()
        }
    }
    // The verification resets to Checking whenever the handoff code changes, so a Verified result
    // never carries over to a new code.
    val receiverVerification = remember(handoffCode) {
        mutableStateOf(ReceiverVerification.Checking)
    }
    // A change to any key cancels a check that is still running and starts again, for example when
    // the user leaves the Transfer page mid-check.
    LaunchedEffect(service, handoffCode, isInForeground, page.value, screen.busy) {
        val code = handoffCode ?: return@LaunchedEffect
        // No check runs in the background, away from the Transfer page, or while a transfer is
        // busy; busy is a key so that the check runs once the transfer ends.
        if (!isInForeground || page.value != Page.Transfer || screen.busy != null) return@LaunchedEffect
        // Each run shows Checking first, so the page never shows an earlier result while a new one
        // is pending.
        receiverVerification.value = ReceiverVerification.Checking
        val verification = try {
            if (service.verifyReceiver(code)) {
                ReceiverVerification.Verified
            } else {
                ReceiverVerification.Unavailable
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            ReceiverVerification.Unavailable
        }
        receiverVerification.value = verification
    }
    // Wi-Fi is visible on the Transfer page in Wireless mode, either on the same-Wi-Fi path or
    // when receiving.
    val wifiVisible = page.value == Page.Transfer && screen.mode == TransferMode.Wireless &&
        (sameWifi || screen.direction == Direction.Receive)
    // The same-Wi-Fi path keeps local receiving alive in the background; receiving alone needs the
    // foreground. For example, a backgrounded same-Wi-Fi screen stays active, and a backgrounded
    // receive screen tears down.
    val localNetworkActive = wifiVisible && (sameWifi || isInForeground)
    // The teardown runs when localNetworkActive drops from true, or when the platform changes.
    // The platform stops receiving, with any failure swallowed so disposal cannot throw.
    DisposableEffect(platform, localNetworkActive) {
        onDispose {
            if (localNetworkActive) {
                runCatching { platform.stopLocalReceiving() }
            }
        }
    }
    // Unlike local receiving, the inbox is watched only in the foreground on either path.
    val inboxActive = wifiVisible && isInForeground
    // Only a Wireless key that the service reports as a same-Wi-Fi code opens the inbox; a failed
    // check leaves inboxCode null.
    val inboxCode = screen.keys[TransferMode.Wireless]?.takeIf {
        inboxActive && runCatching { service.usesSameWifi(it) }.getOrDefault(false)
    }
    // Keyed on the code: when it turns null, collection is cancelled; a new code restarts
    // collection. The collector gets the same screen, scope and inbox, so arriving receipts join
    // the shared list.
    LaunchedEffect(service, inboxCode) {
        val code = inboxCode ?: return@LaunchedEffect
        service.localInboxUpdates(code).collect(ReceiveFlowCollector(screen, scope, service, code, inbox))
    }
    val sharedFiles = incomingFiles
    // busy is a key so that files shared during a transfer are taken in once it ends; a change
    // from Preparing to Ready is a new key and runs the effect again.
    LaunchedEffect(sharedFiles, screen.busy) {
        val intake = sharedFiles ?: return@LaunchedEffect
        if (screen.busy != null) return@LaunchedEffect
        // Only Android forces Wireless mode; elsewhere the current mode is kept and just the
        // direction switches to Send.
        if (isAndroid) screen.selectMode(TransferMode.Wireless)
        screen.selectDirection(Direction.Send)
        screen.dismissProgress()
        page.value = Page.Transfer
        when (intake) {
            SharedFileIntake.Preparing ->
                screen.notice = TransferNotice("Preparing the files shared with Quarilix…")
            is SharedFileIntake.Ready -> {
                screen.selectedFiles = intake.files
                screen.notice = (
                    TransferNotice(
                        when {
                            // The order matters: a paired code wins over androidNearby. Android
                            // with a paired code gets "Files ready to send.", and Android without
                            // one is told to connect the other device.
                            receivedSameWifiCode != null -> "Files ready to send."
                            androidNearby -> "Files ready. Connect the other device to send them."
                            else -> "Files ready. Connect to the receiver to send them."
                        },
                    )
                )
                // Preparing is not reported as handled, so the caller keeps it until a Ready or
                // Failed result replaces it.
                onFilesHandled()
            }
            is SharedFileIntake.Failed -> {
                screen.notice = TransferNotice(intake.message, true)
                onFilesHandled()
            }
        }
    }
    // Like shared files, a pairing link waits until no transfer is busy and the app is in the
    // foreground.
    LaunchedEffect(incomingPair, screen.busy, isInForeground) {
        val pairing = incomingPair
        if (pairing != null && screen.busy == null && isInForeground) {
            // A link whose mode cannot be read gives null and is skipped, but onPairHandled still
            // runs below, so an unreadable link is dropped rather than retried.
            val mode = runCatching { service.inviteMode(pairing) }.getOrNull()
            if (mode != null) {
                screen.selectMode(mode)
                screen.selectDirection(Direction.Send)
                screen.dismissProgress()
                page.value = Page.Transfer
                // A same-Wi-Fi link connects at once; any other link only fills in the key.
                if (androidNearby && mode == TransferMode.Wireless && runCatching { service.usesSameWifi(pairing) }.getOrDefault(false)) {
                    screen.connectPeer(scope, service, pairing)
                } else {
                    screen.senderCode = pairingValue(pairing)
                }
            }
            onPairHandled()
        }
    }
    // Remembered per callback so the back handler gets a stable lambda; going Home through
    // selectPage also fires onPassivePageSelected.
    val backHome = remember(onPassivePageSelected) {
        {
            selectPage(onPassivePageSelected, page, Page.Home)
        }
    }
    // Null when the platform has no local network or the flow holds null; a non-null value takes
    // over the Transfer page below.
    val incoming = localNetwork?.incomingWireProgress?.collectAsState(null)?.value
    // SideEffect runs after every successful composition, so the callback can receive the same
    // value many times and must tolerate repeats.
    onTransferActivityChanged?.let { report ->
        SideEffect { notifyTransferActivity(report, screen, inboxActive, incoming) }
    }
    QuarilixTheme {
        QuarilixAppContent(
            sameWifi = sameWifi,
            screen = screen,
            localNetwork = localNetwork,
            incoming = incoming,
            pinPairing = pinPairing,
            backHome = backHome,
            inboxActive = inboxActive,
            platform = platform,
            scope = scope,
            sameWifiConnected = sameWifiConnected,
            page = page,
            receivedSameWifiCode = receivedSameWifiCode,
            isAndroid = isAndroid,
            discoveryState = discoveryState,
            inbox = inbox,
            service = service,
            pages = pages,
            handoffCode = handoffCode,
            receiverVerification = receiverVerification,
            homeFooter = homeFooter,
            settingsAccessory = settingsAccessory,
            homeAllowance = homeAllowance,
            backNavigation = backNavigation,
            connectAccessory = connectAccessory,
            passiveFooter = passiveFooter,
            settingsFooter = settingsFooter,
            pairingQr = pairingQr,
            onScanPairingQr = onScanPairingQr,
            onSuccessfulSendExit = onSuccessfulSendExit,
            onPassivePageSelected = onPassivePageSelected,
        )
    }
}

/**
 * Holds no state of its own apart from the MutableStates passed in; writes to page.value from
 * selectPage recompose the animated content and the dock.
 */
@Composable
private fun QuarilixAppContent(
    sameWifi: Boolean,
    screen: TransferScreenState,
    localNetwork: LocalNetworkTransfer?,
    incoming: IncomingWireProgress?,
    pinPairing: PinPairingState,
    backHome: () -> Unit,
    inboxActive: Boolean,
    platform: TransferPlatform,
    scope: CoroutineScope,
    sameWifiConnected: String?,
    page: MutableState<Page>,
    receivedSameWifiCode: String?,
    isAndroid: Boolean,
    discoveryState: NearbyDiscoveryState?,
    inbox: MutableState<List<Receipt>>,
    service: QuarilixService,
    pages: List<Page>,
    handoffCode: String?,
    receiverVerification: MutableState<ReceiverVerification>,
    homeFooter: (@Composable () -> Unit)?,
    settingsAccessory: (@Composable () -> Unit)?,
    homeAllowance: (@Composable () -> Unit)?,
    backNavigation: (@Composable (enabled: Boolean, onBack: () -> Unit) -> Unit)?,
    connectAccessory: (@Composable () -> Unit)?,
    passiveFooter: (@Composable () -> Unit)?,
    settingsFooter: (@Composable () -> Unit)?,
    pairingQr: ((String) -> ImageBitmap)?,
    onScanPairingQr: (() -> Unit)?,
    onSuccessfulSendExit: (() -> Unit)?,
    onPassivePageSelected: (() -> Unit)?,
) {
    // Passes back the enclosing theme's values unchanged.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme,
        shapes = MaterialTheme.shapes,
        typography = MaterialTheme.typography,
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Both layouts below call this one lambda, so the page switching and footer rules are
            // defined once.
            val pageContent: @Composable ColumnScope.() -> Unit = {
                    AnimatedContent(page.value, Modifier.weight(1f, fill = false).fillMaxWidth(), transitionSpec = {
                        val direction = if (targetState.ordinal > initialState.ordinal) 1 else -1
                        slideIntoContainer(if (direction > 0) AnimatedContentTransitionScope.SlideDirection.Left else AnimatedContentTransitionScope.SlideDirection.Right, spring(stiffness = Spring.StiffnessMedium, dampingRatio = Spring.DampingRatioNoBouncy)) + fadeIn(spring(stiffness = Spring.StiffnessMedium)) togetherWith slideOutOfContainer(if (direction > 0) AnimatedContentTransitionScope.SlideDirection.Left else AnimatedContentTransitionScope.SlideDirection.Right, spring(stiffness = Spring.StiffnessMedium, dampingRatio = Spring.DampingRatioNoBouncy)) + fadeOut(spring(stiffness = Spring.StiffnessMedium))
                    }, label = "page") { target ->
                        // The progress pages fill the height for their file lists; the other pages scroll.
                        val progressShown = target == Page.Transfer && (screen.progress != null || incoming != null)
                        // A scrolling column would give the progress pages unbounded height, which
                        // is why they fill the size instead.
                        Column(if (progressShown) Modifier.fillMaxSize() else Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(17.dp)) {
                        when (target) {
                            // The send action sets Send before Wireless and then opens Transfer;
                            // Home gets the newest receipt's name, whether the screen is idle, and
                            // whether a code is paired.
                            Page.Home -> QuarilixPhoneHome(inbox.value.firstOrNull()?.name, screen.busy == null, receivedSameWifiCode != null, homeAllowance, { screen.selectDirection(Direction.Send); screen.selectMode(TransferMode.Wireless); selectPage(onPassivePageSelected, page, Page.Transfer) }, { selectPage(onPassivePageSelected, page, Page.Activity) })
                            // Incoming files' progress takes the page while it lasts. A paired peer's transfer is
                            // cancelled alone; otherwise stopping ends receiving. Verification is passed on only
                            // while a handoff code names a receiver.
                            Page.Transfer -> screen.progress?.let { TransferProgressPage(platform, screen, it, scope, onSuccessfulSendExit, sameWifiConnected != null) }
                                ?: incoming?.let { if (sameWifiConnected != null) IncomingProgressPage(it, { localNetwork?.cancelIncomingTransfer() }, "Cancel transfer", isAndroid) else IncomingProgressPage(it, platform::stopLocalReceiving, phone = isAndroid) }
                                ?: TransferPage(platform, service, screen, scope, pairingQr, discoveryState, receiverVerification.value.takeIf { handoffCode != null }, onScanPairingQr, { addReceipts(inbox, it) }, sameWifi, sameWifiConnected, pinPairing, connectAccessory)
                            // Activity lists the whole shared inbox, newest first.
                            Page.Activity -> QuarilixPhoneActivity(inbox.value, service)
                            Page.Settings -> QuarilixPhoneSettings(settingsAccessory, settingsFooter)
                            Page.Help -> HelpPage(platform.kind, service)
                        }
                        // With an allowance the footers belong to a page; without one they are
                        // drawn below the content on every page.
                        if (homeAllowance != null && target == Page.Home) homeFooter?.invoke()
                        if (homeAllowance != null && target == Page.Activity) passiveFooter?.invoke()
                    } }
            }
            // Android uses PhoneNavigation, which is told whether the screen is idle; other
            // platforms get BottomNavigation over the page list.
            val navigation = @Composable {
                    if (isAndroid) PhoneNavigation(page.value, screen.busy == null) { target -> selectPage(onPassivePageSelected, page, target) }
                    else BottomNavigation(page.value, { target -> selectPage(onPassivePageSelected, page, target) }, pages)
            }
            // Back is enabled only off Home and while no transfer is busy, and it always returns
            // Home.
            backNavigation?.invoke(page.value != Page.Home && screen.busy == null, backHome)
            // Without an allowance the page sits above the footers and dock. With one, Home shows
            // the allowance and its footer, Activity the passive footer, and the content scrolls
            // above a fixed dock. Settings draws its own footer.
            if (homeAllowance == null) {
                Column(Modifier.fillMaxSize().systemBarsPadding().padding(20.dp), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally) {
                    pageContent()
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        homeFooter?.invoke()
                        passiveFooter?.invoke()
                        navigation()
                    }
                }
            } else {
                Column(Modifier.fillMaxSize().systemBarsPadding().padding(20.dp), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally) {
                    // Each page scrolls, so long content never pushes the dock off screen, while
                    // fill = false lets short content leave the dock at the bottom.
                    Column(Modifier.fillMaxWidth().weight(1f, fill = false), horizontalAlignment = Alignment.CenterHorizontally) {
                        pageContent()
                    }
                    navigation()
                }
            }
        }
    }
}

@Composable
private fun BottomNavigation(
    current: Page,
    onSelect: (Page) -> Unit,
    pages: List<Page>,
) {
    // wrapContentWidth keeps the bar as wide as its items, and navigationBarsPadding keeps it
    // clear of the system bar.
    Row(
        Modifier.padding(bottom = 12.dp).wrapContentWidth().navigationBarsPadding(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        pages.forEach { page ->
            NavigationItem(page.label, page.symbol, selected = current == page) { onSelect(page) }
        }
    }
}

/**
 * An item's highlight comes from selection or pointer hover; the shared interaction source feeds
 * both the hover state and the ripple.
 */
@Composable
private fun NavigationItem(
    label: String,
    glyph: Symbol,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Animates between 0 and 1, so the icon and label fade rather than snap.
    val highlight by animateFloatAsState(if (selected || hovered) 1f else 0f, label = "navigation")
    // The icon goes from 0.6 alpha at rest to 1 when highlighted, and the text alpha follows the
    // highlight. At highlight 0.5 the icon is 0.8 and the text 0.5.
    val iconColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f + 0.4f * highlight)
    val textColor = MaterialTheme.colorScheme.primary.copy(alpha = highlight)
    Box(
        Modifier
            .wrapContentWidth()
            .widthIn(min = 72.dp)
            .height(56.dp)
            .clip(CircleShape)
            .hoverable(interaction)
            .semantics { this.selected = selected }
            .clickable(interaction, indication = ripple(bounded = true), onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The layer's alpha is set to the same value as the color's alpha.
            Glyph(
                glyph,
                color = iconColor,
                modifier = Modifier.size(24.dp).graphicsLayer { alpha = iconColor.alpha },
            )
            // The label is composed only once the highlight is above zero, so a collapsed item
            // shows the icon alone.
            if (highlight > 0f) Text(
                label,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                color = textColor,
            )
        }
    }
}

/**
 * This is the single page-change path for Home, the dock and back navigation.
 */
private fun selectPage(onPassivePageSelected: (() -> Unit)?, page: MutableState<Page>, target: Page) {
    page.value = target
    // Every page other than Transfer counts as passive.
    if (target != Page.Transfer) onPassivePageSelected?.invoke()
}

// Newest receipts first, capped at 80 entries.
internal fun addReceipts(receipts: MutableState<List<Receipt>>, new: List<Receipt>) {
    // An empty list skips the write. For example, 3 new and 79 old make 82, and the cap keeps the
    // 3 new plus the 77 newest old ones.
    if (new.isNotEmpty()) receipts.value = (new + receipts.value).take(80)
}

// A transfer counts as active while it is busy or files arrive in the watched inbox; a finished
// transfer waiting for Done and a receiver that only listens do not count.
private fun notifyTransferActivity(report: (Boolean) -> Unit, screen: TransferScreenState, inboxActive: Boolean, incoming: IncomingWireProgress?) =
    report(screen.busy != null || inboxActive && incoming != null)
