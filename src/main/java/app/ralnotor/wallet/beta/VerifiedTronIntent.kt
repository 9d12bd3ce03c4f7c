package app.ralnotor.wallet.beta

/**
 * An intent whose own copy of the raw transaction bytes passed TronTransactionVerifier validation.
 */
class VerifiedTronIntent private constructor(private val source: UnsignedTronIntent) {
    /**
     * Returns a fresh copy on each read, so callers cannot alter the bytes that were validated.
     */
    val rawData: ByteArray get() = source.rawData.copyOf()
    val txId: ByteArray get() = source.txIdHex.hexBytes(32)
    val ownerAddress: String get() = source.displayedOwnerAddress
    val recipientAddress: String get() = source.displayedRecipientAddress
    val assetId: String get() = source.displayedAssetId
    val amountUnits: String get() = source.displayedAmountUnits
    /** Approved ceiling only. It is not evidence of a fee paid by a signed transaction. */
    val authorizedFeeCapSun: String get() = source.authorizedFeeCapSun

    /**
     * Validates again against the current time rather than the time used by verify.
     */
    fun revalidate() {
        TronTransactionVerifier.validate(source, System.currentTimeMillis())
    }

    companion object {
        internal fun verify(intent: UnsignedTronIntent, now: Long = System.currentTimeMillis()): VerifiedTronIntent {
            // Copies first, so later writes to the caller's array cannot change what was validated
            // and kept.
            val copied = intent.copy(rawData = intent.rawData.copyOf())
            TronTransactionVerifier.validate(copied, now)
            return VerifiedTronIntent(copied)
        }
    }
}
