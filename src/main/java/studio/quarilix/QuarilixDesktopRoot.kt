/*
 * Lays out the app's root screen by choosing one of three states: incoming wire progress, outgoing
 * transfer progress, or the normal page layout. On windows at least 850dp wide the normal layout
 * places side navigation beside the pages. On narrower windows it stacks the pages in a column,
 * with phone navigation or a divider and bottom navigation below them. Every branch reads the same
 * TransferScreenState and coroutine scope, both remembered per service. The header's back
 * visibility and callback are worked out before branching, so all layouts agree on when back is
 * offered and what it does.
 */
package studio.quarilix

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun QuarilixApp(
    service: QuarilixService,
    discoveryState: NearbyDiscoveryState,
    onRefreshPeers: () -> Unit,
    platform: TransferPlatform,
    quitApplication: () -> Unit,
    onNavigateBack: (() -> Unit)?,
    headerControls: (@Composable (canUseSystemNavigation: Boolean, onNavigateBack: (() -> Unit)?) -> Unit)?,
    isWideDesktop: Boolean,
    settingsListState: LazyListState,
    onSettingsClose: (() -> Unit)?,
    appDescription: String,
    startsReceiving: Boolean,
    modifier: Modifier,
) {
    // The scope stays alive across recompositions and is cancelled when this composable leaves the
    // composition; the screen state is given this scope.
    val scope = rememberCoroutineScope()
    // Keyed on service, so the same service keeps one state object across recompositions, and a
    // different service instance gets a fresh one.
    val state = remember(service) { TransferScreenState(service, scope) }
    // This is an identity check, so transfer is null whenever state.transfer is the very same
    // object as service; later code reads wire progress and cancel actions only from a distinct
    // transfer object.
    val transfer = remember(service) {
        state.transfer.takeIf { it !== service }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Wide windows get the side navigation instead of the bottom bar.
        val isWideScreen = maxWidth >= 850.dp
        // Read once per recomposition, so the animation target, the header, the progress filter
        // and every navigation bar's selection all use the same page.
        val currentPage =
            currentPage(pageState)
        // Built as a lambda that takes a Modifier so the wide Row (weight plus fillMaxHeight) and
        // the narrow Column (weight plus fillMaxWidth) can place the same animated content. The
        // fade-out lasts 90ms against a 150ms fade-in, so the old page is gone before the new one
        // is fully shown.
        val pageContent: @Composable (Modifier) -> Unit =
            { modifier ->
                AnimatedContent(
                    targetState = currentPage,
                    modifier = modifier,
                    transitionSpec = {
                        fadeIn(
                            animationSpec = tween(150)
                        )
                            .togetherWith(
                                fadeOut(
                                    animationSpec = tween(90)
                                )
                            )
                    },
                    label = "Quarilix page"
                ) { page ->
                    QuarilixPageContent(
                        isWideScreen = isWideScreen,
                        phoneLayout = isPhone,
                        state = state,
                        appDescription = appDescription,
                        onOpenSendFiles = onOpenSendFiles,
                        onNavigate = startPinHostingOrNavigate,
                        onOpenSendDevice = onOpenSendDevice,
                        platform = platform,
                        service = service,
                        scope = scope,
                        onPeerSelected = onNearbyPeerSelected,
                        peerRefreshState = discoveryState,
                        onRefreshPeers = onRefreshPeers,
                        filesState = sentFiles,
                        isReceivingFromNearbyPeer = isReceiving,
                        connectedNearbyPeer = connectedPeer,
                        pinPairingState = pinPairingState,
                        sendContent = sendContent,
                        receiveContent = receiveContent,
                        pinContent = pinContent,
                        settingsContent = settingsContent,
                        pageState = pageState,
                        phoneSettingsTitle = phoneSettingsTitle,
                        phoneHeaderEnd = phoneHeaderEnd,
                        targetState = page
                    )
                }
            }
        // Null when there is no distinct transfer object, which also skips the flow collection
        // below.
        val incomingWireProgressFlow =
            transfer?.incomingWireProgress

        // With an initial value of null, no incoming progress is shown until the flow emits for
        // the first time.
        val incomingWireProgressState =
            incomingWireProgressFlow?.collectAsState(initial = null)

        // Transfer progress is only shown while the transfer page is open.
        val displayedProgress =
            state.progress?.takeIf {
                currentPage == Page.Transfer
            }

        // Incoming progress is shown only when showIncomingWireProgress holds and there is no
        // outgoing progress, or that progress is complete. For example, on the transfer page with
        // outgoing progress still running, this is null and the outgoing progress page is shown
        // instead.
        val displayedIncomingWireProgress =
            incomingWireProgressState?.value.takeIf {
                showIncomingWireProgress &&
                        (
                                displayedProgress == null ||
                                        displayedProgress.isComplete
                                )
            }

        // Back is withheld while the state is busy, while a PIN is being prepared, or while
        // incoming progress fills the screen.
        val showBack =
            state.busy == null &&
                    !state.preparingPin &&
                    displayedIncomingWireProgress == null

        // During PIN entry on the transfer page, back cancels the PIN connection instead of
        // navigating. Keying remember on state and transfer keeps one lambda instance until either
        // of them changes.
        val visibleBackCallback =
            if (
                currentPage == Page.Transfer &&
                pinPairingState is PinPairingState.EnterPin
            ) {
                remember(state, transfer) {
                    {
                        state.cancelPinConnection(transfer)
                    }
                }
            } else {
                onNavigateBack
            }

        // The header is told it can offer back only away from Home, with no outgoing progress
        // shown, and when showBack allows it.
        headerControls?.invoke(
            currentPage != Page.Home &&
                    displayedProgress == null &&
                    showBack,
            visibleBackCallback
        )

        // The order of these branches sets priority: incoming wire progress first, then outgoing
        // progress, then the wide or narrow page layout.
        if (displayedIncomingWireProgress != null) {
            // When receiving, cancel goes through the transfer object; otherwise it is routed to
            // the platform.
            if (isReceiving) {
                IncomingProgressPage(
                    progress = displayedIncomingWireProgress,
                    onCancel =
                        remember(transfer) {
                            cancelTransferAction(transfer)
                        },
                    cancelLabel = "Cancel transfer",
                    compactLayout = isPhone
                )
            } else {
                IncomingProgressPage(
                    progress = displayedIncomingWireProgress,
                    onCancel =
                        remember(platform) {
                            platformCancelAction(platform)
                        },
                    compactLayout = isPhone
                )
            }
        } else if (displayedProgress != null) {
            // Leaving this page calls quitApplication rather than onNavigateBack. Controls are
            // compact whenever a nearby peer is connected.
            TransferProgressPage(
                platform = platform,
                state = state,
                progress = displayedProgress,
                scope = scope,
                onNavigateBack = quitApplication,
                compactControls = connectedPeer != null
            )
        } else if (isWideScreen) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Navigation is disabled while the state is busy, which blocks page changes during
                // a running operation.
                DesktopNavigation(
                    selected = currentPage,
                    enabled = state.busy == null,
                    files = files,
                    onNavigate =
                        remember(startPinHostingOrNavigate) {
                            navigationAction(
                                startPinHostingOrNavigate,
                                pageState
                            )
                        }
                )

                // Separates the side navigation from the page area, which takes all remaining
                // width.
                VerticalDivider(color = line)

                pageContent(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Inside the when below, the first matching case sets the title. For example, in
                // cable mode the title is "Cable Transfer" even when a peer is connected with
                // files selected.
                if (isPhone && currentPage == Page.Transfer) {
                    PhoneHeader(
                        title =
                            when {
                                state.mode == TransferMode.Cable ->
                                    "Cable Transfer"

                                connectedPeer != null &&
                                    state.selectedFiles.isNotEmpty() ->
                                    "Select files"

                                connectedPeer != null ->
                                    "Connected"

                                pinPairingState is PinPairingState.EnterPin ->
                                    "Enter PIN"

                                pinPairingState is PinPairingState.Hosting ||
                                    pinPairingState is PinPairingState.Confirm ->
                                    "My pairing code"

                                isReceiving ->
                                    "Connect"

                                else ->
                                    "Transfer"
                            },
                        onNavigateBack = visibleBackCallback,
                        showBack = showBack
                    )
                }

                // The dedicated phone PIN page needs a non-null transfer. Without one, the phone
                // falls back to the animated page content even during PIN entry.
                if (
                    isPhone &&
                    currentPage == Page.Transfer &&
                    pinPairingState is PinPairingState.EnterPin &&
                    transfer != null
                ) {
                    PhonePinEntryPage(
                        pinPairingState = pinPairingState,
                        transfer = transfer,
                        modifier = Modifier.weight(1f).fillMaxWidth()
                    )
                } else {
                    pageContent(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                }

                if (isPhone) {
                    // Phone navigation is hidden on the transfer page, so the header's back
                    // control is the only way out of it there.
                    if (currentPage != Page.Transfer) {
                        PhoneNavigation(
                            selected = currentPage,
                            enabled = state.busy == null,
                            onNavigate =
                                remember(startPinHostingOrNavigate) {
                                    phoneNavigationAction(
                                        startPinHostingOrNavigate,
                                        pageState
                                    )
                                }
                        )
                    }
                } else {
                    // Narrow non-phone layouts always show the divider and bottom navigation,
                    // including on the transfer page.
                    HorizontalDivider(color = line)

                    BottomNavigation(
                        selected = currentPage,
                        enabled = state.busy == null,
                        onNavigate =
                            remember(startPinHostingOrNavigate) {
                                bottomNavigationAction(
                                    startPinHostingOrNavigate,
                                    pageState
                                )
                            }
                    )
                }
            }
        }
    }
}
