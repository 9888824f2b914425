package studio.quarilix

internal class SaveFileAction(
  private val platform: TransferPlatform,
  private val file: TransferFile,
  private val state: TransferScreenState,
) {
  suspend fun run() {
    val saved = platform.saveFile(file)
    // A false result leaves the current notice unchanged.
    if (saved) state.notice = TransferNotice("Saved to the chosen location.")
  }
}
