/*
 * Enumerates six payment attempt stages, from AUTHORIZING to SUBMITTED.
 */
package app.ralnotor.wallet.beta

enum class PaymentAttemptStage {
    AUTHORIZING, STOPPED_BEFORE_SIGN, SIGN_REQUESTED, JOURNALED, BROADCAST_REQUESTED, SUBMITTED,
}
