/*
 * Read-only snapshot of accept and review state; review preparation is off and the problem absent
 * by default.
 */
package app.ralnotor.wallet.beta

internal class OfficeFinancialView internal constructor(
    val enabledForAccept: Boolean,
    val canReview: Boolean,
    val confirmation: OfficeConsentTicket?,
    val saved: OfficeAcceptIntent?,
    val uncertain: Boolean,
    val canPrepareReview: Boolean = false,
    val reviewProblem: String? = null
)
