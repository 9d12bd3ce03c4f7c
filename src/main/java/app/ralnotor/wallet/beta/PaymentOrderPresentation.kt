/*
 * Holds a read-only view of a payment order: its stage, which actions are allowed, and its
 * funding, treasury, payout and refund details.
 */
package app.ralnotor.wallet.beta

data class PaymentOrderPresentation(
    val stage: PaymentOrderStage,
    val canPrepareFunding: Boolean,
    val canConfirmTreasury: Boolean,
    val funding: OrderFundingReport?,
    val treasury: OrderTreasuryReport?,
    val payout: OrderPayoutState,
    val refunds: List<PaymentOrderRefund>,
    val deadlinePassedWithAttempt: Boolean
)
