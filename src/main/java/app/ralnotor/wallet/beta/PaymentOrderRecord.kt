/*
 * Holds a stored order with its funding attempts, and derives a frozen copy, the latest attempt,
 * and whether any attempt went further.
 */
package app.ralnotor.wallet.beta

/**
 * Stored order together with its funding attempts and treasury attempt.
 */
data class PaymentOrderRecord(
    val version: Long,
    val binding: PaymentOrderBinding,
    val snapshot: PaymentOrderSnapshot,
    val attempts: List<PaymentFundingAttempt>,
    val treasuryAttempt: PaymentTreasuryAttempt? = null,
) {
    /**
     * Freezes the snapshot and copies the attempt list into a new list.
     */
    fun frozen(): PaymentOrderRecord = copy(
        snapshot = snapshot.frozen(),
        attempts = attempts.toList(),
    )

    val lastAttempt: PaymentFundingAttempt? get() = attempts.lastOrNull()
    /**
     * False when there are no attempts or all stopped before signing.
     */
    val hasRiskAttempt: Boolean get() = attempts.any { it.stage != PaymentAttemptStage.STOPPED_BEFORE_SIGN }
}
