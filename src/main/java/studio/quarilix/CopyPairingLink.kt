package studio.quarilix

/** Copies the invite link that carries the pairing code. */
internal suspend fun copyPairingLink(
    platform: TransferPlatform,
    code: String,
    state: TransferScreenState,
) {
    // The code sits after #, so it stays out of HTTP requests.
    platform.copy("$PAIRING_PREFIX$code")
    state.notice = TransferNotice("Pairing link copied. Share it privately with the sender.")
}
