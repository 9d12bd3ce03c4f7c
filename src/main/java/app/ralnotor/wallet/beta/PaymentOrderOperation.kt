/*
 * Enumerates eight operation phases, declared from IDLE through CLOSED.
 */
package app.ralnotor.wallet.beta

enum class PaymentOrderOperation {
    IDLE,
    READING,
    CONFIRMING_TREASURY,
    PREPARING,
    AUTHENTICATING,
    SIGNING,
    BROADCASTING,
    CLOSED,
}
