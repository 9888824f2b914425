package studio.quarilix

data class TransferFileProgress(
    val id: Int,
    val name: String,
    val phase: String,
    val completedBytes: Long,
    val totalBytes: Long,
    val isComplete: Boolean = false,
    val restored: TransferFile? = null,
) {
    // Unfinished files are capped below 1.0 so they never show as done early
    val fraction: Double
        get() = when {
            isComplete -> 1.0
            // Avoids dividing by zero; an empty file stays at 0 until marked complete.
            totalBytes == 0L -> 0.0
            else -> (completedBytes.toDouble() / totalBytes.toDouble()).coerceIn(0.0, 0.999)
        }

    /**
     * Truncates, so an unfinished file tops out at 99.
     */
    val percent: Int
        get() = (fraction * 100).toInt()
}
