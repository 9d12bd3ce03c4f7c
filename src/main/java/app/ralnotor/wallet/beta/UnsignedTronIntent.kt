package app.ralnotor.wallet.beta

/**
 * Unverified input. Only VerifiedTronIntent.verify, via TronTransactionVerifier, produces an
 * intent that passed validation.
 */
internal data class UnsignedTronIntent(
    val rawData: ByteArray,
    val displayedOwnerAddress: String,
    val displayedRecipientAddress: String,
    val displayedAssetId: String,
    val displayedAmountUnits: String,
    /** Approved ceiling only. It is an authorization constraint, not an observed fee. */
    val authorizedFeeCapSun: String,
    val txIdHex: String,
    val referenceBlockId: String,
    val referenceBlockTimestamp: Long,
    val chain: String = TronWalletSpec.CHAIN
)
