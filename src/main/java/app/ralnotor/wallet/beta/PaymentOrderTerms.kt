/*
 * Holds a payment order's terms and derives their deadline.
 */
package app.ralnotor.wallet.beta

data class PaymentOrderTerms(
    val route: OrderRoute,
    val payer: OrderPayer,
    val quote: OrderQuoteTerms,
    val mode: OrderFundingMode,
    val funding: OrderFundingTerms?,
    val treasuryAuthorizationRef: String?,
) {
    /**
     * Takes the earliest of the two quote expiries and the funding deadline. Without funding,
     * Long.MAX_VALUE drops out, so the quotes decide.
     */
    val deadlineMillis: Long
        get() = minOf(
            quote.expiresAtMillis,
            quote.providerExpiresAtMillis,
            funding?.deadlineMillis ?: Long.MAX_VALUE,
        )

    /**
     * Gives the copy its own fee list, apart from the source list.
     */
    fun frozen(): PaymentOrderTerms = copy(quote = quote.copy(fees = quote.fees.toList()))
}
