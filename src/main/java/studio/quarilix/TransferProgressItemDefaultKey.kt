package studio.quarilix

/**
 * Always returns null, so rows fall back to position-based keys.
 */
object TransferProgressItemDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
