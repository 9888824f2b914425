package studio.quarilix

internal class CopyPairingLinkAction(
  private val platform: TransferPlatform,
  private val code: String,
  private val state: TransferScreenState,
) {
  suspend fun run() {
    // After '#', the code stays out of requests sent to that host.
    platform.copy("https://pairing.example/quarilix/#pair=$code")
    state.notice = TransferNotice("Pairing link copied. Share it privately with the sender.")
  }
}
