package studio.quarilix

internal class ChooseSendFilesAction(
  private val platform: TransferPlatform,
  private val state: TransferScreenState,
) {
  suspend fun run() {
    val chosen = platform.selectFiles()
    // An empty pick keeps the previous selection instead of clearing it.
    if (chosen.isNotEmpty()) state.selectedFiles = chosen
  }
}
