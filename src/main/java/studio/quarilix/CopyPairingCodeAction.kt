package studio.quarilix

internal class CopyPairingCodeAction(
  private val platform: TransferPlatform,
  private val code: String,
  private val state: TransferScreenState,
) {
  suspend fun run() {
    // If copying throws, the notice below is never set.
    platform.copy(code)
    state.notice = TransferNotice("Pairing code copied. Share it privately with the sender.")
  }
}
