package studio.quarilix

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

// On each value, waits until the transfer is idle, then opens the local receiver and waits for its job.
internal class ReceiptCollector(
    private val transfer: TransferScreenState,
    private val scope: CoroutineScope,
    private val service: QuarilixService,
    private val receiveCode: String,
    private val receiptsState: MutableState<List<Receipt>>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Suspends until busy reads null; returns at once if already idle.
        snapshotFlow { transfer.busy == null }
            .first { it }
        val job = transfer.openLocal(scope, service, receiveCode) { arrived ->
            addReceipts(receiptsState, arrived)
        }
        // Joining holds the next value until this receive ends; a null job skips waiting.
        job?.join()
    }
}
