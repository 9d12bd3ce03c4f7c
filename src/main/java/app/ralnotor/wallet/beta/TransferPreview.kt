/*
 * Bundles a verified intent with its expiry, energy limit and an optional fee estimate.
 */
package app.ralnotor.wallet.beta

data class TransferPreview(
    val intent: VerifiedTronIntent,
    val expiresAt: Long,
    val energyLimit: Long,
    val feeEstimate: WalletFeeEstimate? = null,
)
