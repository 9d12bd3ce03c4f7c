/*
 * Carries a treasury state, with the source label and available limit defaulting to null.
 */
package app.ralnotor.wallet.beta

data class OrderTreasuryReport(
    val state: OrderTreasuryState,
    val sourceLabel: String? = null,
    val availableLimit: OrderMoney? = null,
)
