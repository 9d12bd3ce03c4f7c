/*
 * An account session that the gate's rejectUnauthorized compares field by field.
 */
package app.ralnotor.wallet.beta

data class PaymentAccountSession(
    val subjectId: String,
    val walletProfileId: String?,
    val ownerAddress: String?,
    val sessionEpoch: String,
    val environment: String,
)
