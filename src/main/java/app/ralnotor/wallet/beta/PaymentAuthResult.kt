/*
 * The result passed to authenticate's reply: an approved grant, a cancellation, or unavailability.
 */
package app.ralnotor.wallet.beta

sealed interface PaymentAuthResult {
    data class Approved(val grant: PaymentAuthenticationGrant) : PaymentAuthResult

    data object Canceled : PaymentAuthResult

    data object Unavailable : PaymentAuthResult
}
