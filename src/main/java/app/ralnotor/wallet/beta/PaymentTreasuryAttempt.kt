/*
 * Identifies a treasury attempt by request id, terms hash and session epoch strings.
 */
package app.ralnotor.wallet.beta

data class PaymentTreasuryAttempt(
    val requestId: String,
    val termsHash: String,
    val sessionEpoch: String,
)
