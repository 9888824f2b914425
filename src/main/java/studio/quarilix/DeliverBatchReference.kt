package studio.quarilix

import kotlinx.coroutines.CoroutineScope
import okio.FileMetadata

/**
 * Holds every argument of deliverBatch so the call can be stored and run later; invoking passes
 * them unchanged, in order.
 */
internal class DeliverBatchReference(
    private val files: List<TransferFile>,
    private val sizes: List<Long>,
    private val reportProgress: (TransferProgress) -> Unit,
    private val metadata: List<FileMetadata?>,
    private val lanCode: String,
    private val pair: QuarilixService.Pair,
    private val progress: (String) -> Unit,
    private val service: QuarilixService,
    private val scope: CoroutineScope,
    private val access: String
) {
    suspend operator fun invoke() {
        deliverBatch(files, sizes, reportProgress, metadata, lanCode, pair, progress, service, scope, access)
    }
}
