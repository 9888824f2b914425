/*
 * For each emitted value, runs one local receive with the stored code once no transfer is busy,
 * and adds its receipts to the shared receipts state.
 */
package studio.quarilix

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class ReceiveFlowCollector(
    private val transfer: TransferScreenState,
    private val scope: CoroutineScope,
    private val service: QuarilixService,
    private val receiveCode: String,
    private val receiptsState: MutableState<List<Receipt>>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Wait until no other transfer is in progress before opening the local receiver.
        snapshotFlow { transfer.busy == null }.first { it }
        // A null result ends this emission without waiting.
        val job = transfer.openLocal(scope, service, receiveCode) {
            addReceipts(receiptsState, it)
        } ?: return
        // Waiting for the job holds back the next emission until this receive ends.
        job.join()
    }
}
