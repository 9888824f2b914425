package studio.quarilix

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LegacyWifiPairing(
    service: QuarilixService,
    scope: CoroutineScope,
    state: TransferScreenState,
    isLandscape: Boolean,
) {
    // Each tap starts its own coroutine, and state.keys is reassigned only after wirelessInvite
    // returns.
    TransferOptionButton("Wi-Fi invite", "Create key", Symbol.Wireless, landscape = isLandscape) {
        scope.launch {
            // Store the fresh invite as the key for wireless transfers
            val invite = service.wirelessInvite()
            state.keys = state.keys + (TransferMode.Wireless to invite)
        }
    }
}

@Composable
fun ReciprocalWifiControls(
    pairedCode: String,
    reciprocalHostUrl: String?,
    nearby: NearbyDiscovery,
    isLandscape: Boolean,
    service: QuarilixService?,
    scope: CoroutineScope,
    state: TransferScreenState,
    onStartHosting: ((String?) -> Unit) -> Unit,
    onPairedChange: (String?) -> Unit,
    onHostingUrlChange: (String?) -> Unit,
) {
    // collectAsState recomposes when the preferred QR style changes, and fromId maps the stored id
    // to a style.
    val styleId by ConnectionPreferences.qrStyle.collectAsState()
    val style = QrCodeStyle.fromId(styleId)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // reciprocalHostUrl is the value captured when this composed, so clearing it first does
        // not change the check below. If a host is already showing, a tap only clears it, and
        // hosting restarts only when no URL was present.
        TransferOptionButton("Your QR", "Open host", Symbol.Home, landscape = isLandscape) {
            onHostingUrlChange(null)
            if (reciprocalHostUrl == null) {
                onStartHosting { startedUrl ->
                    onHostingUrlChange(startedUrl)
                    if (startedUrl?.startsWith("pin://") == true) {
                        // The same count EnterPin starts from. A non-null value
                        // shows PinDisplayScreen.
                        state.reciprocalPinRemaining = PIN_ATTEMPT_LIMIT
                        PinPairingCoordinator.install { code ->
                            PinPairingPipeline.verifyAttempt(code) { outcome ->
                                when (outcome.result) {
                                    PinVerifyResult.SUCCESS -> {
                                        state.reciprocalPinRemaining = null
                                        state.connection = "Connected — Quarilix in background"
                                        // The accepted URL goes to the caller only when the
                                        // service exposes one and the lowercased connection text
                                        // does not contain "paired".
                                        service?.acceptedDirectUrl?.let onPairedChange@{ pairedUrl ->
                                            val alreadyPaired = "paired" in
                                                state.connection.lowercase()
                                            if (alreadyPaired) return@onPairedChange
                                            onPairedChange(pairedUrl)
                                        }
                                    }
                                    // A cancelled attempt leaves the count and status as they are.
                                    PinVerifyResult.CANCELLED -> Unit
                                    // The new count replaces the one PinDisplayScreen shows, for
                                    // example 3 becoming 2 after a wrong code.
                                    PinVerifyResult.INCORRECT -> state.reciprocalPinRemaining =
                                        outcome.attemptsRemaining
                                    // Lockout and expiry change only the status text, and the PIN
                                    // screen stays up with its last count.
                                    PinVerifyResult.LOCKED_OUT ->
                                        state.connection = "Too many attempts — approve again"
                                    PinVerifyResult.EXPIRED ->
                                        state.connection = "That code expired — regenerate QR"
                                    else ->
                                        state.connection = "Could not reach your device on the network"
                                }
                            }
                        }
                    }
                }
            }
        }
        // Hidden on Android TV, and a tap does nothing when there is no service.
        if (!isAndroidTv) TransferOptionButton("Scan peer", "This device", Symbol.Qr, landscape = isLandscape) {
            service?.let {
                scope.launch {
                    // Set before the suspending scan, so the status is visible while scanning
                    // runs.
                    state.connection = "Scanning for Quarilix host…"
                    val scanned = it.scanHost()
                    val scannedUrl = scanned?.url
                    // A null scan result and a result without a URL both end here.
                    if (scannedUrl == null) {
                        state.connection = "No host found — open Receive on the other device first"
                    } else {
                        // A pinLength value means the host expects a PIN. An empty string, not
                        // null, makes the Pair code field below appear.
                        val requestPin = scanned?.pinLength != null
                        if (requestPin) {
                            state.connection = "Enter the PIN shown on the other device"
                            state.reciprocalScanPin = ""
                            state.activity = "Scanned Quarilix reciprocal peer"
                        } else {
                            // With no PIN needed, the peer counts as paired at once, and any
                            // pending PIN field is closed.
                            state.reciprocalScanPin = null
                            state.connection = "Paired with Quarilix peer"
                            state.activity = "Scanned Quarilix reciprocal peer"
                        }
                    }
                }
            }
        }
        // The disconnect runs in the background, while the local state is cleared straight away
        // without waiting for it. Nothing happens when there is no service.
        TransferOptionButton("Disconnect", "Stop WiFi", Symbol.Back, landscape = isLandscape) {
            if (service != null) {
                scope.launch {
                    service.disconnectLocalPeer(pairedCode)
                }
                onPairedChange(null)
                onHostingUrlChange(null)
                state.reciprocalScanPin = null
                state.connection = "Disconnected"
                state.activity = "Disconnected reciprocal Wi-Fi"
            }
        }
        // While hosting, this only restarts discovery. Otherwise it drops the hosted URL and asks
        // for nearby access in a coroutine.
        if (reciprocalHostUrl != null) {
            TransferOptionButton("Other Wi-Fi", "Discover again", Symbol.Wireless, landscape = isLandscape) {
                nearby.start()
            }
        } else {
            TransferOptionButton("Other Wi-Fi", "Discover peers", Symbol.Wireless, landscape = isLandscape) {
                onHostingUrlChange(null)
                scope.launch {
                    nearby.requestAccess()
                }
            }
        }
    }
    reciprocalHostUrl?.let { url ->
        if (url.startsWith("pin://")) {
            state.reciprocalPinRemaining?.let { attemptsRemaining ->
                PinDisplayScreen(attemptsRemaining)
                return@let
            }
        }
        if (url.startsWith("pin://")) return@let
        InfoCallout(
            "Scan from another Quarilix device, or tap Discover peers.",
            { "Scanning for Quarilix peers…" },
            { "Show my QR" },
            { "Your QR" },
            Symbol.Qr,
        ) {
            // Tapping the card opens the URL on this device through the service.
            ClickableQrCard(
                url = url,
                privateUrl = true,
                style = style,
                label = "This device",
                tapHint = Strings.get { "Tap to open on this device" },
            ) {
                // If openInClient throws, the failure branch shows its message, and no pairing is
                // attempted.
                runCatching { service?.openInClient(url) }.onSuccess {
                    state.connection = "Connecting to this device — Quarilix in background"
                    state.activity = "Opened host URL in browser"
                    // Start reciprocal pairing on the host
                    scope.launch {
                        // Pairing is confirmed 1.5 seconds after the URL opens. A failure there
                        // shows only in the activity text.
                        delay(1500)
                        pairedCode?.let { code ->
                            runCatching {
                                service?.paired(code)
                                state.connection = "Paired — Quarilix in background"
                                state.activity = "Reciprocal iPhone pairing confirmed from host"
                            }.onFailure {
                                state.activity = it.message ?: "Pairing handshake failed"
                            }
                        }
                    }
                }.onFailure {
                    state.connection = "Could not open host URL"
                    state.activity = it.message ?: "openInClient failed"
                }
            }
        }
    }
    // The field exists only while reciprocalScanPin is non-null, and each keystroke writes the
    // typed text back.
    state.reciprocalScanPin?.let { pin ->
        Field("Pair code", "6-digit code", "Enter pairing code", pin.orEmpty(), numeric = true) { typed ->
            state.reciprocalScanPin = typed
        }
        // Enabled once at least six characters are entered, for example "123456".
        TransferOptionButton(
            "Pair with peer",
            "Complete handshake",
            Symbol.Shield,
            enabled = pin.length >= 6,
            landscape = isLandscape,
        ) {
            // The field is cleared before awaiting peerApproval, so the entry UI closes while the
            // host decides. The Boolean result picks the status text.
            service?.let {
                scope.launch {
                    state.reciprocalScanPin = null
                    state.activity = "Opened host URL — requesting peer approval"
                    val accepted = it.peerApproval()
                    state.connection = if (accepted) "Pairing request received on the host. Approve the Android prompt." else "Peer rejected the pairing request."
                }
            }
        }
    }
    // Always shown last, whatever the pairing state.
    InfoCallout(
        "Make sure both devices are connected to the same Wi-Fi network.",
        "Same Wi-Fi as the other device",
        null,
        null,
        Symbol.Wireless,
    )
}
