/*
 * Derives a display state for a payment order from a snapshot, the current time and whether an
 * attempt exists, and checks identifier formats. presentPaymentOrder first marks the order
 * unresolved if any UNKNOWN field appears, then gathers the conditions that need manual review. It
 * then picks a stage by ordered precedence and gates the transfer instruction and the treasury
 * offer on a shared safe state. The three validators throw IllegalArgumentException through
 * require when input does not match.
 */
package app.ralnotor.wallet.beta

internal fun presentPaymentOrder(
    snapshot: PaymentOrderSnapshot,
    now: Long,
    hasAttempt: Boolean,
): PaymentOrderPresentation {
    val mode = snapshot.terms.mode
    val funding = snapshot.funding
    val treasury = snapshot.treasury
    // Any UNKNOWN value anywhere, even on a single refund, makes the whole order unresolved, and
    // that outranks every other stage below.
    val unresolved = mode == OrderFundingMode.UNKNOWN ||
        snapshot.quoteState == OrderQuoteState.UNKNOWN ||
        funding?.state == OrderFundingState.UNKNOWN ||
        treasury?.state == OrderTreasuryState.UNKNOWN ||
        snapshot.payout == OrderPayoutState.UNKNOWN ||
        snapshot.terms.funding?.policy == OrderAcceptancePolicy.UNKNOWN ||
        snapshot.terms.quote.recipient.evidence == OrderRecipientEvidence.UNKNOWN ||
        snapshot.refunds.any {
            it.leg == OrderRefundLeg.UNKNOWN || it.status == OrderRefundState.UNKNOWN
        }
    // A confirmation without a timestamp counts as late, because the null becomes Long.MAX_VALUE,
    // which is never below the deadline; confirming exactly at the deadline is late too.
    val lateConfirmation =
        funding?.state == OrderFundingState.CONFIRMED &&
        (funding.confirmedAtMillis ?: Long.MAX_VALUE) >= snapshot.terms.deadlineMillis
    // Only customer transfers are checked here; any reserved, submitted, pending or succeeded
    // payout must rest on CONFIRMED funding.
    val payoutWithoutConfirmedFunding =
        mode == OrderFundingMode.CUSTOMER_TRANSFER &&
        snapshot.payout in setOf(
            OrderPayoutState.RESERVED,
            OrderPayoutState.SUBMITTED,
            OrderPayoutState.PENDING,
            OrderPayoutState.SUCCEEDED,
        ) &&
        funding?.state != OrderFundingState.CONFIRMED
    val manual = snapshot.needsReview ||
        lateConfirmation ||
        payoutWithoutConfirmedFunding ||
        funding?.state == OrderFundingState.MISMATCH ||
        snapshot.payout == OrderPayoutState.MANUAL_REVIEW ||
        snapshot.refunds.any { it.status == OrderRefundState.MANUAL_REVIEW }

    // Branches are tried in order, so a SUCCEEDED payout with MISMATCH funding shows
    // MANUAL_REVIEW, not SUCCEEDED.
    val stage = when {
        unresolved -> PaymentOrderStage.UNKNOWN
        manual -> PaymentOrderStage.MANUAL_REVIEW
        snapshot.payout == OrderPayoutState.SUCCEEDED -> PaymentOrderStage.SUCCEEDED
        snapshot.payout == OrderPayoutState.FAILED -> PaymentOrderStage.FAILED
        snapshot.payout == OrderPayoutState.CANCELED -> PaymentOrderStage.CANCELED
        snapshot.payout != OrderPayoutState.NONE -> PaymentOrderStage.PAYOUT_PENDING
        funding?.state == OrderFundingState.CONFIRMED -> PaymentOrderStage.PAYOUT_PENDING
        mode == OrderFundingMode.OFFICE_TREASURY && hasAttempt ->
            PaymentOrderStage.PAYOUT_PENDING
        mode == OrderFundingMode.OFFICE_TREASURY &&
            treasury?.state == OrderTreasuryState.RESERVED ->
            PaymentOrderStage.PAYOUT_PENDING
        hasAttempt -> PaymentOrderStage.FUNDING_PENDING
        funding?.state == OrderFundingState.OBSERVED -> PaymentOrderStage.FUNDING_PENDING
        // Reached only when there is no attempt and no observed or confirmed funding, so a passed
        // deadline never hides pending work.
        funding?.state == OrderFundingState.EXPIRED ||
            snapshot.quoteState == OrderQuoteState.EXPIRED ||
            now >= snapshot.terms.deadlineMillis -> PaymentOrderStage.EXPIRED
        funding?.state == OrderFundingState.REQUIRED -> PaymentOrderStage.FUNDING_REQUIRED
        else -> PaymentOrderStage.QUOTED
    }
    // Negative once the deadline has passed; for example, deadline 100000 and now 90000 give
    // 10000, which is under the 15000 floor, so no instruction is offered.
    val remaining = snapshot.terms.deadlineMillis - now
    // Both offers share this gate: no attempt, nothing unresolved or under review, a locked rate,
    // no refunds, no payout yet, and an active or consumed quote.
    val safeActionState =
        !hasAttempt && !unresolved && !manual &&
        snapshot.terms.quote.rate.locked &&
        snapshot.refunds.isEmpty() &&
        snapshot.payout == OrderPayoutState.NONE &&
        snapshot.quoteState in setOf(OrderQuoteState.ACTIVE, OrderQuoteState.CONSUMED)
    // A customer transfer is only offered while at least 15 seconds remain before the deadline.
    val instruction =
        now > 0 &&
        snapshot.terms.deadlineMillis > now &&
        remaining >= 15_000L &&
        safeActionState &&
        mode == OrderFundingMode.CUSTOMER_TRANSFER &&
        funding?.state == OrderFundingState.REQUIRED
    val treasuryEligible =
        now > 0 &&
        now < snapshot.terms.deadlineMillis &&
        safeActionState &&
        mode == OrderFundingMode.OFFICE_TREASURY &&
        treasury?.state == OrderTreasuryState.ELIGIBLE
    // The last argument flags an attempt that still exists at or past the deadline; toList gives
    // the refunds as a new list.
    return PaymentOrderPresentation(
        stage,
        instruction,
        treasuryEligible,
        snapshot.funding,
        snapshot.treasury,
        snapshot.payout,
        snapshot.refunds.toList(),
        hasAttempt && now >= snapshot.terms.deadlineMillis,
    )
}

internal fun orderToken(value: String) {
    // Accepts 1 to 256 characters that start with a letter or digit, followed by letters, digits,
    // dots, underscores, colons or hyphens.
    require(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,255}").matches(value))
}

internal fun orderTransactionId(value: String) {
    // Exactly 64 lowercase hex digits are allowed, so uppercase input is rejected.
    require(Regex("[0-9a-f]{64}").matches(value))
}

internal fun canonicalOrderAddress(value: String) {
    // The value must be 34 characters long and equal its own canonical form from
    // TronPublicAddress.
    require(value.length == 34 && TronPublicAddress.canonical(value) == value)
}
