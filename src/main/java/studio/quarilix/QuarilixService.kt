package studio.quarilix

val identifierPattern = Regex("[A-Za-z0-9_-]{16,64}")
internal val tokenPattern = Regex("[A-Za-z0-9_-]{43}")
const val QUARILIX_DOWNLOAD = "https://download-host.example/quarilix/"
const val PAIRING_PREFIX = "https://download-host.example/quarilix/#pair="
private const val APP_PAIRING_PREFIX = "quarilix://pair#"

/**
 * Strips the web or app pairing prefix after trimming; input with neither comes back just trimmed.
 */
fun pairingValue(input: String): String = input.trim().let { text ->
    when {
        text.startsWith(PAIRING_PREFIX) -> text.removePrefix(PAIRING_PREFIX)
        else -> text.removePrefix(APP_PAIRING_PREFIX)
    }
}
