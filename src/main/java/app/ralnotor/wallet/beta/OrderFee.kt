package app.ralnotor.wallet.beta

/**
 * As a data class, two fees with equal code, amount and flag compare equal.
 */
data class OrderFee(
    val code: String,
    val amount: OrderMoney,
    /** Whether the fee is included in the debit. */
    val includedInDebit: Boolean
)
