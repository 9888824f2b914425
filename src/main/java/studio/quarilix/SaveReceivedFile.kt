package studio.quarilix

/** Shows success only after the platform reports that the file was saved. */
internal suspend fun saveReceivedFile(
    platform: TransferPlatform,
    file: TransferFile,
    state: TransferScreenState,
) {
    // A false result leaves the previous notice in place.
    if (platform.saveFile(file)) {
        state.notice = TransferNotice("Saved to the chosen location.")
    }
}
