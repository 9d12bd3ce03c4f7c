/*
 * Reads a payment order or confirms its treasury funding asynchronously. Each call delivers an
 * OrderPortResult through the reply callback instead of returning it.
 */
package app.ralnotor.wallet.beta

interface PaymentOrderPort {
    fun read(
        access: PaymentOrderAccess,
        session: PaymentAccountSession,
        reply: (OrderPortResult<PaymentOrderSnapshot>) -> Unit
    )
    fun confirmTreasury(
        access: PaymentOrderAccess,
        session: PaymentAccountSession,
        termsHash: String,
        requestId: String,
        reply: (OrderPortResult<PaymentOrderSnapshot>) -> Unit
    )
}
