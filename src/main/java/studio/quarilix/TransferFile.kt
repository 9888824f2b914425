package studio.quarilix

/** A local file: display name and absolute path. */
data class TransferFile(val name: String, val path: String)
