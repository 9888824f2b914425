/*
 * Renders the app's page switcher from one composable that remembers the transfer controller, the
 * selected page, the receipts, the nearby discovery state and the receiver verification, and hands
 * them to whichever page body is selected. Setting `page` drives an AnimatedContent that fades the
 * old body out while the new one fades, slides and scales in. Each body sits in a scrolling,
 * horizontally centred column capped at 1060 dp, with padding picked by layout class. Phone
 * layouts use phone-specific Home and Activity bodies, and help surfaces appear only while `page`
 * still matches the body being drawn.
 */
package studio.quarilix

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * All state below is held with remember, so it survives recomposition but starts over when this
 * composable leaves the composition; the platform default is remembered the same way, and the
 * pairing surface goes only to the phone home body.
 */
@Composable fun QuarilixApp(
    service: QuarilixService,
    platform: TransferPlatform = remember { TransferPlatform() },
    androidContext: Context? = null,
    pairingSurface: (@Composable () -> Unit)? = null,
    desktopNotifierSurface: (@Composable (() -> Unit) -> Unit)? = null,
    settingsSurface: (@Composable () -> Unit)? = null,
    settingsActions: (@Composable () -> Unit)? = null,
) {
    // Shared transfer controller.
    val state = remember { TransferScreenState() }
    // Currently selected page.
    var page by remember { mutableStateOf(Page.Home) }
    // Receipts, newest first.
    var receipts by remember { mutableStateOf<List<Receipt>>(emptyList()) }
    // Nearby receiver discovery state for the wireless screen.
    val nearbyDiscovery = remember { mutableStateOf<NearbyDiscoveryState>(NearbyDiscoveryState.Idle) }
    // Nearby receiver verification for the wireless page.
    var receiverVerification by remember { mutableStateOf<ReceiverVerification>(ReceiverVerification.Idle) }

    // The body is a local composable lambda invoked once at the end; phoneLayout, isBusy and the
    // discovery snapshot are read before AnimatedContent, so every page body in one recomposition
    // sees the same values.
    val pageContent = @Composable {
        val phoneLayout = TransferSemantics.usesPhoneTopbar(platform.kind, Quarilix.isAndroid)
        val isBusy = state.busy != null
        val nearbyDiscoveryState = nearbyDiscovery.value
        // Enter runs a 170 ms fade after a 35 ms delay plus a 210 ms slide and scale after a 30 ms
        // delay, all on ReliefCurve; exit is an undelayed 150 ms fade, so the outgoing page is
        // already fading when the new one starts. The slide offset multiplies the height by the
        // numerator before dividing, and the integer division truncates toward zero.
        AnimatedContent(
            targetState = page,
            transitionSpec = {
                (
                    fadeIn(
                        animationSpec = tween(
                            durationMillis = 170,
                            delayMillis = 35,
                            easing = QuarilixMotion.ReliefCurve,
                        )
                    ) + slideInVertically(
                        animationSpec = tween(
                            durationMillis = 210,
                            delayMillis = 30,
                            easing = QuarilixMotion.ReliefCurve,
                        ),
                        initialOffsetY = {
                            it * QuarilixMotion.SwitcherOffsetNumerator /
                                QuarilixMotion.SwitcherOffsetDenominator
                        },
                    ) + scaleIn(
                        animationSpec = tween(
                            durationMillis = 210,
                            delayMillis = 30,
                            easing = QuarilixMotion.ReliefCurve,
                        ),
                        initialScale = QuarilixMotion.SwitcherInitialScale,
                    )
                ).togetherWith(
                    fadeOut(
                        animationSpec = tween(
                            durationMillis = 150,
                            easing = QuarilixMotion.ReliefCurve,
                        )
                    )
                )
            },
            label = "page-switcher",
        ) { selectedPage ->
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The width cap is 1060 dp; on wider screens the outer column's CenterHorizontally
                // centres it, on narrower ones it fills the width, and sections are spaced 17 dp
                // apart.
                Column(
                    modifier = Modifier
                        .widthIn(max = 1060.dp)
                        .fillMaxWidth()
                        .padding(
                            // Roomier padding on wide layouts, tighter on phones.
                            if (wideLayout) {
                                // wideLayout is tested before phoneLayout, so a layout that is
                                // both gets this padding.
                                PaddingValues(horizontal = 32.dp, vertical = 28.dp)
                            } else if (phoneLayout) {
                                PaddingValues(horizontal = 20.dp, vertical = 14.dp)
                            } else {
                                // Fallback for layouts that are neither wide nor phone.
                                PaddingValues(horizontal = 16.dp, vertical = 19.dp)
                            }
                        ),
                    verticalArrangement = Arrangement.spacedBy(17.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The branch follows selectedPage, the AnimatedContent target, so the outgoing
                    // copy keeps drawing its own body during the transition; the help checks
                    // compare against the live `page`, so that copy drops its help as soon as the
                    // page changes.
                    when (selectedPage) {
                        Page.Home -> if (phoneLayout) {
                            // Arguments in order: the newest receipt's name or null when there are
                            // none, whether no transfer is busy, whether a device is paired, the
                            // pairing surface, the send action and the activity action.
                            QuarilixPhoneHome(
                                receipts.firstOrNull()?.name,
                                state.busy == null,
                                pairedDeviceName != null,
                                pairingSurface,
                                {
                                    // Direction is set before the wireless view opens, so it
                                    // starts in Send.
                                    state.selectDirection(Direction.Send)
                                    openWireless()
                                },
                                { selectPage(Page.Activity) },
                            )
                            // Show the home help only while Home is the selected page.
                            if (page == Page.Home) {
                                homeHelp?.invoke()
                            }
                        } else {
                            // Both callbacks update the controller before switching to Transfer,
                            // so the Transfer page's first composition already sees the chosen
                            // direction or mode.
                            HomePage(
                                platformKind = platform.kind,
                                service = service,
                                helpSurface = if (page == Page.Home) homeHelp else null,
                                onSend = { direction ->
                                    state.selectDirection(direction)
                                    page = Page.Transfer
                                },
                                onVoice = { mode ->
                                    state.selectMode(mode)
                                    page = Page.Transfer
                                },
                            )
                        }
                        Page.Transfer -> {
                            // Verification is forwarded only while a receiver address is known;
                            // otherwise TransferPage gets null.
                            val pendingReceiverVerification =
                                if (receiverAddress != null) receiverVerification else null
                            // ::addReceipt is the path by which finished transfers reach the
                            // receipts list shown on Home and Activity.
                            TransferPage(
                                platform,
                                service,
                                state,
                                scope,
                                adoptNearbyHost,
                                nearbyDiscoveryState,
                                pendingReceiverVerification,
                                refreshNearby,
                                ::addReceipt,
                                isBusy,
                                deviceName,
                                pinPairingState,
                                pairingHelp,
                            )
                            // Show send help only on the bare Send idle surface.
                            if (!isBusy && page == Page.Transfer &&
                                state.direction == Direction.Send && state.busy == null &&
                                state.selectedFiles.isEmpty() && state.senderCode.isBlank()) {
                                // Help needs Send direction, no busy work, no selected files and a
                                // blank sender code; picking a single file or typing a code hides
                                // it.
                                pageHelp?.invoke()
                            }
                        }
                        Page.Activity -> {
                            if (phoneLayout) {
                                // The phone activity body gets no callback, so it offers no jump
                                // to Transfer.
                                QuarilixPhoneActivity(receipts, service)
                            } else {
                                // The trailing lambda lets the desktop activity page switch
                                // straight to Transfer.
                                ActivityPage(receipts, service) {
                                    page = Page.Transfer
                                }
                            }
                            // Show activity help only when the Activity page shows.
                            if (page == Page.Activity) {
                                pageHelp?.invoke()
                            }
                        }
                        Page.Help -> {
                            // Help uses the same body on every layout.
                            HelpPage(platform.kind, service)
                            // Show the page help only while Help is the selected page.
                            if (page == Page.Help) {
                                pageHelp?.invoke()
                            }
                        }
                        // Settings uses the phone settings body on every layout, with its help
                        // passed only while Settings is the selected page.
                        Page.Settings -> QuarilixPhoneSettings(
                            actions = pageActions,
                            help = if (page == Page.Settings) settingsHelp else null,
                        )
                    }
                }
            }
        }
    }
    // Invoked once, so the page body is composed directly inside QuarilixApp.
    pageContent()
}
