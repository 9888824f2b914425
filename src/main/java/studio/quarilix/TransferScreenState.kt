/*
 * Holds the Compose-observable state of a file transfer screen and runs its long tasks as
 * coroutines. Only one general task runs at a time: run marks busy with a label, clears the notice
 * and progress, launches the action, keeps its Job so cancelTransfer can stop it, and turns
 * failures into an error notice. Pin pairing uses its own job and preparingPin flag, and will not
 * start while another task is busy. Received files build up in output for the current receive
 * mode, and reportedFiles makes sure each path yields a receipt only once.
 */
package studio.quarilix

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * restored seeds keys per mode, so a saved wireless key can be reused by ensureLocalReceiver.
 */
internal class TransferScreenState(
    restored: Map<TransferMode, String> = emptyMap(),
) {
    var direction by mutableStateOf(Direction.Send)
    var mode by mutableStateOf(TransferMode.Wireless)
    var senderCode by mutableStateOf("")
    var keys by mutableStateOf(restored)
    var selectedFiles by mutableStateOf(emptyList<TransferFile>())
    var busy by mutableStateOf<String?>(null)
    /**
     * Set to the Job launched by run and cleared in its finally block; cancelTransfer cancels
     * through it.
     */
    private var operation: Job? = null
    private var pinOperation: Job? = null
    var progress by mutableStateOf<TransferProgress?>(null)
    var progressSources by mutableStateOf<List<TransferFile>>(emptyList())
    var notice by mutableStateOf<TransferNotice?>(null)
    var output by mutableStateOf<TransferOutput?>(null)
    var peerName by mutableStateOf<String?>(null)
        private set
    var preparingPin by mutableStateOf(false)
        private set
    /**
     * Paths already passed to onReceipts; it is never cleared here, so reopening the same path
     * gives no second receipt.
     */
    val reportedFiles = mutableSetOf<String>()

    fun dismissProgress() {
        progress = null
        progressSources = emptyList()
    }

    fun cancelTransfer() {
        operation?.cancel()
    }

    /**
     * While a task runs this cancels it; otherwise it closes the progress view.
     */
    fun cancelOrDismiss() = if (busy != null) cancelTransfer() else dismissProgress()

    fun sendAnother() = dismissProgress()

    /**
     * Selecting the current mode again keeps everything; a real switch drops the peer name, typed
     * sender code, notice and progress.
     */
    fun selectMode(next: TransferMode) {
        if (mode == next) return
        mode = next
        peerName = null
        senderCode = ""
        notice = null
        dismissProgress()
    }

    fun selectDirection(next: Direction) {
        if (direction == next) return
        direction = next
        notice = null
        dismissProgress()
    }

    fun openFile(
        scope: CoroutineScope,
        platform: TransferPlatform,
        file: TransferFile,
    ) {
        run(scope, "Opening file…") {
            if (!platform.openFile(file)) throw IllegalStateException("This device could not open ${file.name}.")
        }
    }

    fun startPinConnection(
        scope: CoroutineScope,
        service: QuarilixService,
        peer: NearbyPinPeer? = null,
    ) {
        // Ignores repeat requests while pairing is being prepared or another task is busy.
        if (preparingPin || busy != null) return
        preparingPin = true
        peerName = peer?.name
        notice = null
        // Started lazily so pinOperation holds the Job before its body can run, letting
        // cancelPinConnection reach it.
        scope.launch(start = CoroutineStart.LAZY) {
            try {
                val network = checkNotNull(service.platform.localNetwork)
                val key = ensureLocalReceiver(service, network)
                if (peer == null) network.hostPinPairing(key) else network.connectPinPeer(peer, key)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice =
                    TransferNotice(
                        error.message ?: "Couldn’t start pairing. Try again.",
                        error = true,
                    )
            } finally {
                preparingPin = false
                pinOperation = null
            }
        }.also { started ->
            pinOperation = started
            started.start()
        }
    }

    /**
     * Cancels both the preparing coroutine and any pairing already handed to the network.
     */
    fun cancelPinConnection(network: LocalNetworkTransfer?) {
        pinOperation?.cancel()
        network?.cancelPinPairing()
    }

    private suspend fun ensureLocalReceiver(
        service: QuarilixService,
        network: LocalNetworkTransfer,
    ): String {
        // Reuses the stored wireless key while the network still listens on it; otherwise requests
        // a new invite and stores it under Wireless.
        val existing = keys[TransferMode.Wireless]
        if (existing != null && network.isListening(existing)) return existing
        return service.wirelessInvite().also { keys = keys + (TransferMode.Wireless to it) }
    }

    fun connectPeer(
        scope: CoroutineScope,
        service: QuarilixService,
        peerInput: String,
    ) {
        peerName = null
        run(scope, "Connecting devices…") {
            val transfer = checkNotNull(service.platform.localNetwork)
            val key = ensureLocalReceiver(service, transfer)
            service.connectLocalPeer(peerInput, key)
        }
    }

    fun openLocal(
        scope: CoroutineScope,
        service: QuarilixService,
        code: String,
        onReceipts: (List<Receipt>) -> Unit,
    ) = run(scope, "Opening incoming files…") {
        service.receiveWireless(
            code,
            { progress = it },
            { file ->
                // Each arriving file is shown on the main thread.
                withContext(Dispatchers.Main.immediate) {
                    showReceived(listOf(file), TransferMode.Wireless, onReceipts)
                }
            },
        )
    }

    fun showReceived(
        opened: List<TransferFile>,
        mode: TransferMode,
        onReceipts: (List<Receipt>) -> Unit,
    ) {
        // An empty list only sets a notice and leaves output and receipts unchanged.
        if (opened.isEmpty()) {
            notice = TransferNotice("No new files are ready.")
            return
        }
        // New files come first, then earlier files of the same receive mode; distinctBy keeps the
        // first per path, so opened [a] with earlier [a, b] gives [a (new), b].
        val all =
            (
                opened +
                    (output?.takeIf { it.direction == Direction.Receive && it.mode == mode }?.files.orEmpty())
            )
                .distinctBy(TransferFile::path)
        output = TransferOutput(all, Direction.Receive, mode)
        onReceipts(
            opened.filter { reportedFiles.add(it.path) }.map {
                Receipt(it.name, "Opened", mode)
            },
        )
        notice = TransferNotice("Originals are ready to save.")
    }

    fun run(
        scope: CoroutineScope,
        label: String,
        action: suspend () -> Unit,
    ): Job? {
        // Returns null without launching while another task is busy.
        if (busy != null) return null
        busy = label
        notice = null
        dismissProgress()
        return scope.launch(start = CoroutineStart.LAZY) {
            try {
                action()
            } catch (error: CancellationException) {
                // Progress is cleared and the cancellation rethrown so the Job ends cancelled.
                dismissProgress()
                throw error
            } catch (error: Exception) {
                var summary =
                    error.message?.takeIf { it.isNotBlank() }
                        ?: "Please check the pairing code and try again."
                // Any stored key or trimmed sender code of at least 12 characters is replaced in
                // the message with "the pairing code"; shorter values stay, and the result is cut
                // to 220 characters.
                listOf(
                    *keys.values.toTypedArray(),
                    senderCode.trim(),
                ).filter { it.length >= 12 }.forEach { secret ->
                    summary = summary.replace(secret, "the pairing code")
                }
                notice = TransferNotice(summary.take(220), error = true)
            } finally {
                // Clearing busy here lets the next run start after success, failure or
                // cancellation.
                busy = null
                operation = null
            }
        }.also { started ->
            operation = started
            started.start()
        }
    }
}
