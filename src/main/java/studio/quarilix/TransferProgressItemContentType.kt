package studio.quarilix

class TransferProgressItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * Maps a list position to that item's content type; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
