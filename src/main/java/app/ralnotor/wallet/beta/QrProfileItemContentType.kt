package app.ralnotor.wallet.beta

// Maps a list index to the content type of the item at that index.
class QrProfileItemContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    /**
     * Index must be within items, else the list access throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
