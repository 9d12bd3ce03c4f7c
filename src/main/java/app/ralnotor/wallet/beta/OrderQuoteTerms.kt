/*
 * Bundles a quote's recipient, debit and payee amounts, fees and rate, with its terms hash and two
 * expiry times in milliseconds.
 */
package app.ralnotor.wallet.beta

data class OrderQuoteTerms(
    val id: String,
    val termsHash: String,
    val recipient: OrderRecipient,
    val debit: OrderMoney,
    val payee: OrderMoney,
    val fees: List<OrderFee>,
    val rate: OrderRate,
    val expiresAtMillis: Long,
    val providerExpiresAtMillis: Long,
)
