package studio.quarilix

class TransferProgressItemKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * Maps a list position to that item's key; index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
