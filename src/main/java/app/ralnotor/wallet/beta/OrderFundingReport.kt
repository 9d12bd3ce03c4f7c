/*
 * Reports funding status; every field except state is optional and defaults to null.
 */
package app.ralnotor.wallet.beta

data class OrderFundingReport(
    val state: OrderFundingState,
    val transactionId: String? = null,
    val receiptReference: String? = null,
    val confirmations: Int? = null,
    val confirmedAtMillis: Long? = null
)
