/*
 * Tracks per-file progress of a transfer and sends a fresh TransferProgress snapshot to
 * reportProgress after each state change. The constructor builds one "Waiting" row per file.
 * update, finish and fail replace a row by index and then call publish. publish sums network bytes
 * when cumulativeDeliverySizes is given, and estimates ETA and throughput from the time elapsed
 * since construction.
 */
package studio.quarilix

import kotlin.math.ceil
import kotlin.time.TimeSource

internal class TransferProgressTracker(
    files: List<String>,
    sourceSizes: List<Long>,
    prepareLabel: String,
    private val completedLabel: String,
    private val reportProgress: (TransferProgress) -> Unit,
    private val cumulativeDeliverySizes: List<Long>? = null,
) {
    private val started = TimeSource.Monotonic.markNow()
    /**
     * sourceSizes needs at least one entry per file, and each row keeps its list position as its
     * index.
     */
    private val rows = files.mapIndexed { index, name ->
        TransferFileProgress(index, name, "Waiting", 0L, sourceSizes[index], false)
    }.toMutableList()

    init {
        if (rows.isNotEmpty()) publish(prepareLabel)
    }

    fun update(index: Int, phase: String, bytes: Long, name: String? = null) {
        val current = rows[index]
        val next = current.copy(
            name = name ?: current.name,
            phase = phase,
            completedBytes = bytes.coerceIn(current.completedBytes, current.totalBytes),
        )
        rows[index] = next
        val changedMeaningfully =
            current.phase != phase || current.name != next.name || current.percent != next.percent
        // A byte change that leaves percent unchanged publishes nothing, which limits callbacks.
        if (changedMeaningfully) publish(phase)
    }

    fun finish(index: Int, restored: TransferFile? = null) {
        val current = rows[index]
        rows[index] = current.copy(
            name = restored?.name ?: current.name,
            phase = "Complete",
            completedBytes = current.totalBytes,
            isComplete = true,
            restored = restored,
        )
        if (rows.all { it.isComplete }) publish(completedLabel) else publish("Continuing transfer")
    }

    fun fail(index: Int) {
        // The row stays incomplete, so completedLabel is published only if finish is later called
        // for it.
        rows[index] = rows[index].copy(phase = "Couldn’t open")
        publish("Continuing transfer")
    }

    private fun publish(phase: String) {
        // cumulativeDeliverySizes must have one entry per row.
        val networkComplete = cumulativeDeliverySizes?.let { deliverySizes ->
            rows.indices.sumOf { i -> (rows[i].completedBytes - deliverySizes[i]).coerceIn(0, deliverySizes[i]) }
        }
        val progress = TransferProgress(
            phase, rows.toList(), cumulativeDeliverySizes?.sum(), networkComplete,
        )
        val elapsed = started.elapsedNow().inWholeMilliseconds / 1000.0
        // Example: 10 s elapsed at fraction 0.25 gives 10 × 0.75 / 0.25 = 30 s; no ETA is given
        // before one second or outside 1% to under 100%.
        val eta = if (elapsed >= 1.0 && progress.fraction in 0.01..<1.0) {
            (elapsed * (1.0 - progress.fraction) / progress.fraction).let(::ceil).toLong().coerceAtLeast(1)
        } else null
        val bytesPerSecond = networkComplete
            ?.takeIf { it > 0L && elapsed >= 1.0 }?.let { (it / elapsed).toLong() }
        reportProgress(progress.copy(etaSeconds = eta, networkBytesPerSecond = bytesPerSecond))
    }
}
