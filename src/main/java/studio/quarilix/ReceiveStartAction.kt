package studio.quarilix

internal class ReceiveStartAction(
  private val mode: TransferMode,
  private val platform: TransferPlatform,
  private val service: QuarilixService,
  private val code: String,
  private val state: TransferScreenState,
  private val onReceipts: (List<Receipt>) -> Unit,
) {
  suspend fun run() {
    val results = if (mode == TransferMode.Cable) {
      // Choosing no files ends the receive here, before any cable session opens or the screen
      // changes.
      val targets = platform.selectFiles().ifEmpty { return }
      service.openCable(
        pairingToken = code,
        targets = targets,
        onProgress = { state.progress = it },
        onStatus = { state.busy = it },
      )
    } else {
      service.receiveWireless(
        pairingToken = code,
        onProgress = { state.progress = it },
        onStatus = { state.busy = it },
      )
    }
    // Both modes report results through the same step.
    state.showReceived(results, mode, onReceipts)
  }
}
