/*
 * Display values of a payment quote, with a deadline on the monotonic clock.
 */
package app.ralnotor.wallet.beta

internal class QrQuotePresentation(
    val recipient: String,
    val recipientAmount: String,
    val companyTotal: String,
    val companyMaxCost: String,
    val fees: List<QrFeePresentation>,
    val expiresAt: String,
    val usableUntilMonotonic: Long,
) {
    /**
     * With usableUntilMonotonic 1000, 999 is current, while 1000 and any negative time are not.
     */
    fun current(nowMonotonic: Long) = nowMonotonic in 0..<usableUntilMonotonic

    override fun toString() = "QrQuotePresentation(redacted)"
}
