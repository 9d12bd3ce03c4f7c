package app.ralnotor.wallet.beta

/** Public transfer details bound to a funding preview. */
data class FundingPreviewBinding(
    val transactionId: String,
    val ownerAddress: String,
    val recipientAddress: String,
    val network: String,
    val amount: OrderMoney,
    val tokenContract: String?,
    val expiresAtMillis: Long,
)
