/*
 * Stores platform-picked files as the screen's selection.
 */
package studio.quarilix

internal suspend fun pickFiles(
    platform: TransferPlatform,
    state: TransferScreenState,
    accumulate: Boolean,
) {
    val picked = platform.selectFiles()
    if (picked.isEmpty()) return
    // Merging drops repeated paths; earlier entries win.
    state.selectedFiles = if (accumulate) {
        (state.selectedFiles + picked).distinctBy { it.path }
    } else {
        picked
    }
}
