/*
 * Builds the app's root screen: it creates a LocalNetworkTransfer from the injected services,
 * wraps it in a TransferScreenState, and keeps page, hotspot name and PIN, receipt list and dialog
 * state for the composition. Effects feed this state: pending inbound shares are planned by
 * PendingInboundShareActions and applied to the drafts, target and page. Transfer notices are
 * prepended to the receipts, and Downloads saves are recorded in the session repository. All state
 * and callbacks then go to quarilixAppContent inside a themed, size-aware surface.
 */
package studio.quarilix

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

@Composable
fun QuarilixApp(
    currentNode: OmniNode,
    hotspot: QuarilixHotspot,
    discovery: NearbyDiscovery,
    service: QuarilixService,
    sessions: SessionStore,
    integrity: SessionIntegrity = SessionIntegrity.Visual,
    sessionRepository: SessionRepository? = null,
    receiptStore: ReceiptStore? = null,
    currentTransport: OmniTransport = OmniTransport.Wifi,
    fileOpener: FileOpener = FileOpener { _, _, _ -> },
    verificationState: MutableState<ReceiverVerification> = remember {
        // Remembered only when the caller passes no state, so a host that owns this state can push
        // verification updates in from outside.
        mutableStateOf(
            ReceiverVerification(
                sender = null,
                hotspotSsid = null,
                hotspotPin = null
            )
        )
    },
    shareIntent: PendingInboundShare? = null,
    shareSaver: ((PendingInboundShare) -> Unit)? = null,
    shareConsumed: () -> Unit = {},
    clipboard: ClipboardMirror.HtmlClipboard = ClipboardMirror.HtmlClipboard { },
    platform: TransferPlatform = QuarilixPlatform.current,
    isPhone: Boolean = false,
    onPinPairingChanged: (PinPairingState) -> Unit = {},
    onNavigationChanged: ((Boolean) -> Unit)? = null,
    onNearbyActivityChanged: ((NearbyActivityEvent) -> Unit)? = null,
    onTransferBusyChanged: ((Boolean) -> Unit)? = null,
    onLeaveTransfer: (() -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    // A change to any key builds a new transfer. The node is keyed by id alone, so a changed
    // OmniNode with the same id keeps the old transfer.
    val transfer = remember(
        service,
        discovery,
        sessions,
        integrity,
        sessionRepository,
        receiptStore,
        currentTransport,
        platform,
        currentNode.id
    ) {
        LocalNetworkTransfer(
            service = service,
            discovery = discovery,
            localNode = currentNode,
            sessions = sessions,
            integrity = integrity,
            sessionRepository = sessionRepository,
            receiptStore = receiptStore,
            currentTransport = currentTransport,
            platform = platform
        )
    }
    // A new transfer or busy callback creates a fresh TransferScreenState, and its earlier drafts,
    // mode and selection go with the old instance.
    val transferState = remember(transfer, onTransferBusyChanged) {
        TransferScreenState(transfer, scope, onTransferBusyChanged)
    }
    var page by remember { mutableStateOf(Page.Home) }
    // Seeded once from the hotspot configuration; edits from the content only update these locals.
    var hotspotName by remember { mutableStateOf(hotspot.configuredName) }
    var hotspotPin by remember { mutableStateOf(hotspot.configuredPin) }

    // An active transfer always counts as nested navigation for the host.
    val onNavigationActive: ((Boolean) -> Unit)? = onNavigationChanged?.let { callback ->
        { nested: Boolean -> callback(transferState.busy != null || nested) }
    }
    // Shared by two writers: showHistory replaces the list, while transfer notices prepend through
    // addReceipts.
    var receipts by remember { mutableStateOf(listOf<Receipt>()) }
    var historyLoading by remember { mutableStateOf(false) }
    var editOpen by remember { mutableStateOf(false) }
    val verification by verificationState

    fun selectPage(target: Page) {
        page = target
        // This fires for every page other than Transfer, including moves between Home and Activity.
        if (target != Page.Transfer) onLeaveTransfer?.invoke()
    }

    fun openWireless() {
        transferState.selectMode(TransferMode.Wireless)
        selectPage(Page.Transfer)
    }

    // Newest receipts first, capped at 80 entries.
    fun addReceipts(list: List<Receipt>) {
        // With 30 new receipts and 70 held, the result keeps all 30 new ones and the first 50
        // older ones.
        receipts = (list + receipts).take(80)
    }

    val startReceive = {
        transferState.selectMode(TransferMode.Receive)
        selectPage(Page.Transfer)
    }
    val showHistory = {
        scope.launch {
            val repository = sessionRepository
            // Set before the load and cleared before the page switch, so the content can show
            // progress while staying on the current page.
            historyLoading = true
            // With no repository the list is empty, and a failed load clears it. The Activity page
            // opens either way, but only after the load ends.
            runCatching { repository?.recent(50).orEmpty() }.onSuccess { receipts = it }.onFailure {
                AppLogger.warn("QuarilixApp", "History load failed: ${it.message}", it)
                receipts = emptyList()
            }
            historyLoading = false
            selectPage(Page.Activity)
        }
    }
    // Qr mode is chosen at once from the current drafts and candidates, and the page switches
    // right away. The QR data arrives later, from the coroutine.
    val openQr = {
        transferState.selectMode(
            TransferMode.Qr(
                selection = transferState.drafts,
                candidates = transferState.candidates.map(::OmniNodeViewData),
                includeCurrentMediaOptions = transfer.includeCurrentMediaOptions(platform),
                currentMediaItems = transfer.currentMediaItems()
            )
        )
        scope.launch {
            // When no sender session comes back, qr is set to null, and a session without an
            // advertised connection yields QrData with a null connection.
            val session = transferState.refreshSender()
            val result = session?.let { transfer.advertisedConnection(it) }
            transferState.qr = session?.let { QrData(session, result?.connection) }
        }
        selectPage(Page.Transfer)
    }
    // Runs on first composition and on every return to Home, preparing discovery only when the
    // transfer is idle.
    LaunchedEffect(page) {
        if (page == Page.Home) transferState.prepareDiscoveryIfIdle()
    }
    // The fallback is for display only; hotspotName itself stays blank.
    val currentName = hotspotName.ifBlank { "OvenWay" }
    val currentPin = hotspotPin

    // The effect restarts whenever the share, busy state, error, selected id or candidate id list
    // changes; a reordered candidate list also restarts it. A null plan does nothing.
    LaunchedEffect(
        shareIntent,
        transferState.busy,
        transferState.error,
        transferState.selectedNode?.id,
        transferState.candidates.map { it.id }
    ) {
        val targetOptions = transferState.candidates
        PendingInboundShareActions.plan(
            shareIntent = shareIntent,
            drafts = transferState.drafts,
            busy = transferState.busy != null,
            targetOptions = targetOptions,
            lastError = transferState.error,
            selectedTarget = transferState.selectedNode
        )?.let { action ->
            when (action) {
                is PendingInboundShareAction.Persist -> {
                    // The share is consumed only when saving does not throw. With no shareSaver,
                    // the safe call yields null without failing, so the share is still consumed.
                    runCatching { shareSaver?.invoke(action.share) }
                        .onSuccess { shareConsumed() }
                        .onFailure { AppLogger.warn("QuarilixApp", "Share save failed: ${it.message}", it) }
                }
                is PendingInboundShareAction.Discard -> shareConsumed()
                is PendingInboundShareAction.Open -> {
                    val intent = action.share
                    // Only the first MaxFilesPerMessage URIs are used, and a targetIndex outside
                    // the candidates gives a null target.
                    val selectionAction = PendingInboundShareActions.selectionAction(
                        transferState.drafts,
                        intent.uris.take(DirectTransferLimits.MaxFilesPerMessage),
                        targetOptions.getOrNull(action.targetIndex)
                    )
                    transferState.applySelectionAction(selectionAction)
                    // The node is selected only when the chosen target id is still among the
                    // candidates.
                    targetOptions.firstOrNull { it.id == selectionAction.targetId }
                        ?.let(::OmniNodeViewData)
                        ?.let(transferState::selectNode)
                    selectPage(Page.Transfer)
                }
                is PendingInboundShareAction.KeepWaiting -> Unit
                is PendingInboundShareAction.AutoSend -> {
                    // The decision reads the drafts and selected node before applySelectionAction
                    // changes them below.
                    val decision = PendingInboundShareActions.autoSendDecision(
                        selectionAction = action.selectionAction,
                        pendingDrafts = transferState.drafts,
                        sessionsEmpty = sessions.sessions.value.isEmpty(),
                        selectedNodeId = transferState.selectedNode?.id,
                        attemptedTargetId = action.selectionAction.targetId
                    )
                    transferState.applySelectionAction(action.selectionAction)
                    targetOptions.firstOrNull { it.id == decision.nodeId }
                        ?.let(::OmniNodeViewData)
                        ?.let(transferState::selectNode)
                    if (decision.consumeShare) shareConsumed()
                    // Launched in the composition scope rather than the effect's, so a restart of
                    // this effect does not cancel a send already in progress.
                    if (decision.shouldConnect) scope.launch { transferState.connectAndSend() }
                }
                is PendingInboundShareAction.OpenTransfer -> selectPage(Page.Transfer)
                is PendingInboundShareAction.Consume -> shareConsumed()
            }
        }
    }
    val receiveActions = remember(transfer, fileOpener) { QuarilixAppReceiveActions(transfer, fileOpener) }
    LaunchedEffect(transfer) {
        // Collected for as long as this transfer lives, and empty batches leave the receipts
        // untouched.
        transfer.notices.collect { batch ->
            if (batch.isNotEmpty()) {
                addReceipts(batch)
            }
        }
    }
    LaunchedEffect(transfer.localSaveResults, sessionRepository) {
        // Without a repository, results are skipped. Only saves labelled "Downloads" are recorded,
        // and a failed record is logged without stopping the collection.
        transfer.localSaveResults.collect { savedResult ->
            val repository = sessionRepository ?: return@collect
            if (savedResult.destinationLabel != "Downloads") {
                return@collect
            }
            // The timestamp is taken when the result is collected, not when the file was written.
            val savedAt = Clock.System.now()
            runCatching {
                repository.localCopy(savedResult.sessionId, savedResult.uri, "Downloads", savedResult.destinationId, savedAt)
            }.onFailure { failure ->
                AppLogger.warn("QuarilixApp", "Local copy record failed: ${failure.message}", failure)
            }
        }
    }
    MaterialTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = if (isPhone) PhonePaper else Paper
        ) {
            // Its maxWidth is passed to the content, which can use it to choose a layout for the
            // available width.
            BoxWithConstraints(
                Modifier.fillMaxSize()
                    .then(if (isPhone) Modifier.phoneBackdrop() else Modifier)
                    .safeDrawingPadding()
            ) {
                quarilixAppContent(
                    isPhone = isPhone,
                    maxWidth = maxWidth,
                    transferState = transferState,
                    transfer = transfer,
                    platform = platform,
                    scope = scope,
                    service = service,
                    currentNode = currentNode,
                    page = page,
                    currentName = currentName,
                    currentPin = currentPin,
                    receipts = receipts,
                    verification = verification,
                    historyLoading = historyLoading,
                    editOpen = editOpen,
                    receiveActions = receiveActions,
                    fileOpener = fileOpener,
                    clipboard = clipboard,
                    onSelectPage = ::selectPage,
                    onStartReceive = startReceive,
                    onOpenWireless = ::openWireless,
                    onOpenQr = openQr,
                    onShowHistory = showHistory,
                    onEditOpenChange = { editOpen = it },
                    onNameChange = { hotspotName = it },
                    onPinChange = { hotspotPin = it },
                    onPinPairingChanged = onPinPairingChanged,
                    onNavigationActive = onNavigationActive,
                    onNearbyActivityChanged = onNearbyActivityChanged
                )
            }
        }
    }
}
