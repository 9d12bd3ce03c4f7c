/*
 * Pairs a funding preview binding with a prepared payment handle.
 */
package app.ralnotor.wallet.beta

class PaymentPreparedFunding(
    val binding: FundingPreviewBinding,
    val handle: PaymentPreparedHandle,
)
