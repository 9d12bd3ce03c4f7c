/*
 * Supplies attempt identifiers, one string for each call to next().
 */
package app.ralnotor.wallet.beta

interface PaymentAttemptIds {
    fun next(): String
}
