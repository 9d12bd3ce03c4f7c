/*
 * Enumerates the nine states an order payout can be in, including UNKNOWN.
 */
package app.ralnotor.wallet.beta

enum class OrderPayoutState {
    NONE,
    RESERVED,
    SUBMITTED,
    PENDING,
    SUCCEEDED,
    FAILED,
    CANCELED,
    MANUAL_REVIEW,
    UNKNOWN,
}
