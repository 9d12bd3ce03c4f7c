package app.ralnotor.wallet.beta

internal interface WalletScanner {
    /**
     * Results arrive through the callback, and callers must handle a null value.
     */
    fun scan(result: (String?) -> Unit)
}
