/*
 * Enumerates two broadcast outcomes, PENDING and UNKNOWN.
 */
package app.ralnotor.wallet.beta

enum class PaymentBroadcastOutcome {
    PENDING,
    UNKNOWN,
}
