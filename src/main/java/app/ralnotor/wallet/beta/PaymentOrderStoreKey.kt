/*
 * Identifies one stored order by subject, order, provider and environment.
 */
package app.ralnotor.wallet.beta

data class PaymentOrderStoreKey(
    val subjectId: String,
    val orderId: String,
    val providerId: String,
    val environment: String,
)
