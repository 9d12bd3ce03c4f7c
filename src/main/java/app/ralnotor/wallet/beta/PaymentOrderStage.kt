/*
 * Lists the stages an order can be in, including UNKNOWN.
 */
package app.ralnotor.wallet.beta

enum class PaymentOrderStage {
    QUOTED,
    FUNDING_REQUIRED,
    FUNDING_PENDING,
    PAYOUT_PENDING,
    SUCCEEDED,
    FAILED,
    CANCELED,
    EXPIRED,
    MANUAL_REVIEW,
    UNKNOWN,
}
