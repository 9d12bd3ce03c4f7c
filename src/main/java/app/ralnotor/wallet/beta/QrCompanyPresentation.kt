/*
 * Holds display data for a company's budget grant.
 */
package app.ralnotor.wallet.beta

class QrCompanyPresentation(
    val organizationLabel: String,
    val availableBudget: String,
    val granted: Boolean,
    val testDeposit: Boolean,
    val usableUntilMonotonic: Long
) {
    /**
     * True only when both flags are set and nowMonotonic is from 0 up to, but not including, the
     * limit.
     */
    fun usable(nowMonotonic: Long) = granted && testDeposit && nowMonotonic in 0 until usableUntilMonotonic
}
