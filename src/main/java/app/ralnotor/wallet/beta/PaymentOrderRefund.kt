/*
 * One order refund: leg, state and amount, with optional network, recipient and transaction id.
 */
package app.ralnotor.wallet.beta

data class PaymentOrderRefund(
    val id: String,
    val leg: OrderRefundLeg,
    val status: OrderRefundState,
    val amount: OrderMoney,
    val network: String? = null,
    val recipient: String? = null,
    val transactionId: String? = null,
)
