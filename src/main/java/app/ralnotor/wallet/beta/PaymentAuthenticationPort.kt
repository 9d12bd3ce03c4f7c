/*
 * Requests authentication of a prepared funding and answers through reply; cancel takes the same
 * request id.
 */
package app.ralnotor.wallet.beta

interface PaymentAuthenticationPort {
    fun authenticate(requestId: String, preview: PaymentPreparedFunding, reply: (PaymentAuthResult) -> Unit)
    fun cancel(requestId: String)
}
