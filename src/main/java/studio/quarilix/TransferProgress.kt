/*
 * Sums per-file progress into overall bytes, completion and a size-weighted fraction, with
 * optional network totals, rate and ETA.
 */
package studio.quarilix

data class TransferProgress(
    val phase: String,
    val files: List<TransferFileProgress>,
    val networkTotalBytes: Long? = null,
    val networkCompletedBytes: Long? = null,
    val etaSeconds: Long? = null,
    val networkBytesPerSecond: Long? = null,
) {
    val completedBytes: Long get() = files.sumOf { it.completedBytes }
    val totalBytes: Long get() = files.sumOf { it.totalBytes }
    /**
     * An empty list is never complete.
     */
    val isComplete: Boolean get() = files.isNotEmpty() && files.all { it.isComplete }
    // Size-weighted average of the file fractions; empty files count as one byte
    val fraction: Double
        get() {
            if (files.isEmpty()) return 0.0
            // For example, files of 0 and 99 bytes with the second half done give (0 + 49.5) / (1
            // + 99) = 0.495.
            val weightedTotal = files.sumOf { it.totalBytes.coerceAtLeast(1L).toDouble() }
            val weightedDone = files.sumOf { it.fraction * it.totalBytes.coerceAtLeast(1L) }
            // Stays below 1.0 until every file is complete.
            return (weightedDone / weightedTotal).coerceAtMost(if (isComplete) 1.0 else 0.999)
        }
    val percent: Int get() = (fraction * 100).toInt()
}
