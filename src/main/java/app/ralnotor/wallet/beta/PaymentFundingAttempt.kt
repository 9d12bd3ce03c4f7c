/*
 * Immutable snapshot of one funding attempt, with its preview binding and stage.
 */
package app.ralnotor.wallet.beta

data class PaymentFundingAttempt(
    val id: String,
    val termsHash: String,
    val sessionEpoch: String,
    val preview: FundingPreviewBinding,
    val stage: PaymentAttemptStage,
)
