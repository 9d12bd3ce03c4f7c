/*
 * Holds one snapshot of a THB payment screen's state and derives which actions the screen may
 * offer. withinAllowance checks an amount against the approved device budget. canClear,
 * canLeaveSubmitted and canAbandon all return false when the issue is "storage", and the latter
 * two also return false whenever canClear is true.
 */
package app.ralnotor.wallet.beta

import java.math.BigInteger

internal class OfficePaynaraTHBView(
    val hasQr: Boolean,
    val attempt: String?,
    val result: OfficePaynaraTHBResult?,
    val issue: String?,
    val walletFlow: Boolean = false,
    val confirmationStarted: Boolean = false,
    val history: List<OfficePaynaraHistoryItem>? = null,
    val historyResult: OfficePaynaraTHBResult? = null,
    val historyIssue: String? = null,
    val device: OfficePaynaraDeviceStatus? = null,
    val deviceIssue: Boolean = false,
    val currency: OfficePaynaraCurrency = OfficePaynaraCurrency.THB,
    val amountInput: String = "",
    val fixedMinor: String? = null,
    val historySelected: String? = null,
    val savedAttempts: List<OfficePaynaraSavedAttempt> = emptyList(),
    val recipients: Map<String, OfficePaynaraRecipient> = emptyMap(),
) {
    val fixedAmount: Boolean get() = fixedMinor != null
    val usesOfficeBudget: Boolean get() = device?.let { it.approved && it.usesOfficeBudget } == true

    /**
     * Returns false whenever no approved device status is present.
     */
    fun withinAllowance(amount: String, currency: OfficePaynaraCurrency = this.currency): Boolean {
        val budget = device?.takeIf { it.approved } ?: return false
        // With the office budget, any positive integer string passes and no limit applies, so "1"
        // is true and "0" or "abc" is false.
        if (budget.usesOfficeBudget) return amount.toBigIntegerOrNull()?.signum() == 1
        // An amount the currency cannot convert counts as not allowed.
        val minor = currency.budgetUnits(amount) ?: return false
        // Limits that are null are skipped, so with neither limit every convertible amount passes;
        // with "5000" and "3000", 4000 fails.
        return listOfNotNull(budget.perPaymentMinor, budget.remainingMinor)
            .all { BigInteger.valueOf(minor) <= BigInteger(it) }
    }

    /**
     * Resolved or abandoned payments are always clearable; checked, changed or expired checks, and
     * input or not_found issues, only before the wallet flow or confirmation starts.
     */
    val canClear: Boolean get() =
        issue != "storage" && (
            result?.status in OfficePaynaraTHBProtocol.resolvedPayment ||
                result?.status == "check_abandoned" || (
                    !walletFlow && !confirmationStarted &&
                        (result?.status in setOf("checked", "amount_changed", "check_expired") || issue in setOf("input", "not_found"))
                )
        )
    val canLeaveSubmitted: Boolean get() =
        walletFlow && attempt != null && issue != "storage" && !canClear &&
            (confirmationStarted || result?.status in setOf("payment_pending", "payment_review", "payment_failed"))

    /**
     * Unlike canLeaveSubmitted, this excludes pending, review and failed payments.
     */
    val canAbandon: Boolean get() =
        walletFlow && attempt != null && issue != "storage" && !canClear &&
            result?.status !in setOf("payment_pending", "payment_review", "payment_failed")
}
