/*
 * Funding terms for one intent: the recipient, amount, required confirmations, deadline and
 * acceptance policy.
 */
package app.ralnotor.wallet.beta

data class OrderFundingTerms(
    val intentId: String,
    val network: String,
    val recipientAddress: String,
    val amount: OrderMoney,
    val tokenContract: String?,
    val requiredConfirmations: Int,
    val deadlineMillis: Long,
    val policy: OrderAcceptancePolicy
)
