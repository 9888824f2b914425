package studio.quarilix

internal class SendAction(
  private val state: TransferScreenState,
  private val service: QuarilixService,
  private val platform: TransferPlatform,
  private val onReceipts: (List<Receipt>) -> Unit,
) {
  suspend fun run() {
    val pairingToken = state.senderCode.trim()
    val mode = state.mode
    // A mismatched code throws IllegalStateException before any state changes or files are sent.
    check(service.inviteMode(pairingToken) == mode) {
      "This code is for the other transfer method. Switch methods or ask the receiver for a new code."
    }
    val selected = state.selectedFiles
    // True when the files go straight to a receiver on the same Wi-Fi network.
    val wireless = mode == TransferMode.Wireless && service.usesSameWifi(pairingToken)
    state.progressSources = selected
    val results = service.send(
      pairingToken = pairingToken,
      files = selected,
      onProgress = { state.progress = it },
      onStatus = { state.busy = it },
    )
    // Cleared only once send returns; if it throws, the selection stays for another attempt.
    state.selectedFiles = emptyList()
    if (mode == TransferMode.Cable) {
      state.output = TransferOutput(results, Direction.Send, mode)
      state.notice = TransferNotice(
        when {
          // Android is checked first, so its hint wins even when a cable directory is set.
          platform.kind == "android" -> "Choose Save package for each file, then select your USB drive."
          platform.cableDirectory != null -> "The packages are ready in the Quarilix folder."
          else -> "Save the packages before copying them to the receiving device."
        },
      )
    } else {
      state.output = null
      state.notice = TransferNotice(
        if (wireless) "Sent to the receiver." else "Files sent. The receiver can check for files in Quarilix.",
      )
    }
    // Built from the list captured earlier, since state.selectedFiles is empty by now.
    onReceipts(
      selected.map {
        Receipt(
          name = it.name,
          status = if (mode == TransferMode.Cable) "Prepared" else if (wireless) "Sent" else "Uploaded",
          mode = mode,
        )
      },
    )
  }
}
