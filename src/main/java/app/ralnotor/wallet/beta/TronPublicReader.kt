package app.ralnotor.wallet.beta

/**
 * Public reads of one address: balances, history pages and current rates. After close() a read in
 * flight or a later read throws CancellationException; a TronReadHaltedException stops all reads.
 */
internal interface TronPublicReader : AutoCloseable {
    fun balance(address: String, asset: TronAsset): TronBalance

    fun history(address: String, asset: TronAsset): List<TronTransfer>

    fun historyPage(address: String, asset: TronAsset, cursor: String? = null): TronHistoryPage

    /** Null is reported by callers as a connection failure. */
    fun rates(): MarketSnapshot?

    override fun close()
}
