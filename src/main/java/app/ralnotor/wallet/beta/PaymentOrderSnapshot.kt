/*
 * Captures an order's state at one revision: its terms, quote, funding, treasury, payout and
 * refunds.
 */
package app.ralnotor.wallet.beta

data class PaymentOrderSnapshot(
    val id: String,
    val revision: Long,
    val terms: PaymentOrderTerms,
    val quoteState: OrderQuoteState,
    val funding: OrderFundingReport?,
    val treasury: OrderTreasuryReport?,
    val payout: OrderPayoutState,
    val refunds: List<PaymentOrderRefund> = emptyList(),
    /** Human review is required. */
    val needsReview: Boolean = false,
) {
    /**
     * Freezes the terms and copies the refund list; other fields are kept as they are.
     */
    fun frozen(): PaymentOrderSnapshot = copy(
        terms = terms.frozen(),
        refunds = refunds.toList(),
    )
}
