/*
 * Groups an order's optional snapshot, presentation and preview with its operation and notice.
 */
package app.ralnotor.wallet.beta

data class PaymentOrderView(
    val snapshot: PaymentOrderSnapshot?,
    val presentation: PaymentOrderPresentation?,
    val operation: PaymentOrderOperation,
    val notice: PaymentOrderNotice,
    val preview: FundingPreviewBinding?,
)
