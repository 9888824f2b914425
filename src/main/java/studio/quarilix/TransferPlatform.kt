/*
 * Platform hooks that transfer code calls to pick, save and open files, get thumbnails, copy text
 * and reach local networking.
 */
package studio.quarilix

interface TransferPlatform {
    val kind: String
    val cableDirectory: String?
    val workDirectory: String
    val relayOrigin: String
    suspend fun selectFiles(): List<TransferFile>
    suspend fun saveFile(file: TransferFile): Boolean
    /**
     * Optional members default to false, null or no-op, so a platform overrides only what it
     * supports.
     */
    suspend fun openFile(file: TransferFile): Boolean = false
    suspend fun thumbnail(file: TransferFile): ByteArray? = null
    fun copy(text: String)
    fun stopLocalReceiving() = Unit
    val localNetwork: LocalNetworkTransfer?
        get() = null
    val nearbyDiscovery: NearbyDiscovery?
        get() = null
}
