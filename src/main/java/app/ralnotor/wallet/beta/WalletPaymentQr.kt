package app.ralnotor.wallet.beta

/**
 * walletPaymentQr sets amount and amountUnits together or leaves both null.
 */
data class WalletPaymentQr(
    val address: String,
    val amount: String? = null,
    val amountUnits: String? = null
)
