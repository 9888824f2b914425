package studio.quarilix

/** Opens cable packages picked by the receiver, or fetches wireless files for the code. */
internal suspend fun receiveFiles(
    mode: TransferMode,
    platform: TransferPlatform,
    service: QuarilixService,
    code: String,
    state: TransferScreenState,
    onReceipts: (List<Receipt>) -> Unit,
) {
    val received = if (mode == TransferMode.Cable) {
        val files = platform.selectFiles()
        // Returning here skips showReceived, so an empty cable pick changes no state.
        if (files.isEmpty()) return
        service.openCable(code, files, { state.progress = it }, { state.busy = it })
    } else {
        service.receiveWireless(code, { state.progress = it }, progress = { state.busy = it })
    }
    state.showReceived(received, mode, onReceipts)
}
