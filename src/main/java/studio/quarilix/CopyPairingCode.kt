package studio.quarilix

/** Copies the pairing code so the receiver can share it with the sender. */
internal suspend fun copyPairingCode(
    platform: TransferPlatform,
    code: String,
    state: TransferScreenState,
) {
    platform.copy(code)
    // The notice is set only after copy returns without throwing.
    state.notice = TransferNotice("Pairing code copied. Share it privately with the sender.")
}
