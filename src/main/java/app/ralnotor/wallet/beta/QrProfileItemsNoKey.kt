package app.ralnotor.wallet.beta

// Gives every profile list item a null content type.
object QrProfileItemsNoKey : (Pair<String, String>) -> Any? {
    /**
     * Ignores the item, so every row shares one content type.
     */
    override fun invoke(item: Pair<String, String>): Any? = null
}
