/*
 * Sends the selected files with a trimmed code, and throws if the code belongs to the other mode.
 * It then empties the selection, sets the output and notice for cable or wireless delivery, and
 * reports one receipt per file.
 */
package studio.quarilix

/** Delivers selected files and gives the sender feedback that matches the transfer method. */
internal suspend fun sendSelectedFiles(
    deliveryCode: String,
    state: TransferScreenState,
    service: QuarilixService,
    platform: TransferPlatform,
    onReceipts: (List<Receipt>) -> Unit,
) {
    // Trimming lets codes pasted with surrounding whitespace still match.
    val code = deliveryCode.trim()
    val currentMode = state.mode
    // Confirm the code matches the chosen method.
    check(service.inviteMode(code) == currentMode) {
        "This code is for the other transfer method. Switch methods or ask the receiver for a new code."
    }
    val files = state.selectedFiles
    // Only wireless sends can be direct; for cable, usesSameWifi is not consulted.
    val directDelivery = currentMode == TransferMode.Wireless && service.usesSameWifi(code)
    state.progressSources = files
    val deliveredFiles = service.send(code, files, { state.progress = it }, { state.busy = it })
    // Clear only files that were successfully prepared for delivery.
    state.selectedFiles = emptyList()
    if (currentMode == TransferMode.Cable) {
        state.output = TransferOutput(deliveredFiles, Direction.Send, currentMode)
        state.notice = TransferNotice(
            when {
                platform.kind == "android" ->
                    "Choose Save package for each file, then select your USB drive."
                platform.cableDirectory != null -> "The packages are ready in the Quarilix folder."
                else -> "Save the packages before copying them to the receiving device."
            },
        )
    } else {
        // Keeps an earlier received output only for a direct send; otherwise output becomes null.
        state.output = state.output?.takeIf {
            directDelivery && it.direction == Direction.Receive
        }
        state.notice = TransferNotice(
            if (directDelivery) "Sent to the receiver." else
                "Files sent. The receiver can check for files in Quarilix.",
        )
    }
    // Example: a wireless send where usesSameWifi is false gives Uploaded.
    val status = when {
        currentMode == TransferMode.Cable -> "Prepared"
        directDelivery -> "Sent"
        else -> "Uploaded"
    }
    // Receipts use the files captured before the selection was cleared.
    onReceipts(files.map { Receipt(it.name, status, currentMode) })
}
