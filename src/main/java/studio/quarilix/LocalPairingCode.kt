/*
 * Builds and parses the dot-separated same-network pairing code; parse returns null instead of
 * throwing when the prefix, hex address, port, private range or either key is invalid.
 */
package studio.quarilix

/** Same-network pairing code: hex IPv4 address, port, token and package key. */
data class LocalPairingCode(
    val address: String,
    val port: Int,
    val token: String,
    val packageKey: String,
) {
    override fun toString(): String = "OW2L.$address.$port.$token.$packageKey"

    companion object {
        private val addressPattern = Regex("[0-9a-f]{8}")
        private val portPattern = Regex("[1-9][0-9]{0,4}")

        fun parse(code: String): LocalPairingCode? {
            // The limit of six leaves any extra dots in a sixth part, so overlong codes fail the
            // size check.
            val parts = code.split('.', limit = 6)
            if (parts.size != 5 || parts[0] != "OW2L" ||
                !parts[1].matches(addressPattern) ||
                !parts[2].matches(portPattern)) return null
            // For example "c0a80105" becomes 192, 168, 1, 5.
            val address = parts[1].chunked(2).map { it.toInt(16) }
            val port = parts[2].toInt()
            if (!isPrivateIpv4(address[0], address[1]) ||
                port !in 1..65_535 ||
                !CablePackage.isValidKey(parts[3]) ||
                !CablePackage.isValidKey(parts[4])) return null
            return LocalPairingCode(parts[1], port, parts[3], parts[4])
        }
    }
}
