/*
 * Bundles the transferred files with their direction and the mode used.
 */
package studio.quarilix

data class TransferOutput(
    val files: List<TransferFile>,
    val direction: Direction,
    val mode: TransferMode,
)
