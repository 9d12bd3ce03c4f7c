/*
 * Pure decisions that map an intent's snapshot and the current view to journey states. The resolve
 * stage and automatic recovery both treat a required review as blocking. Automatic recovery also
 * stops after three reads. The scan entry depends on an eligible profile and no active intent.
 * Resolve continuation is offered only for unresolved resolve intents when the next-order state
 * allows it.
 */
package app.ralnotor.wallet.beta

/**
 * Order matters: a required review yields UNKNOWN before status is read, and a resolved snapshot
 * without a resolution falls through to READING or UNKNOWN.
 */
internal fun officeResolveStage(snapshot: OObject, reading: Boolean): OfficeResolveStage = when {
    snapshot.obj("review").bool("required") -> OfficeResolveStage.UNKNOWN
    snapshot.string("status") == "unresolved" -> OfficeResolveStage.UNKNOWN
    snapshot.string("status") == "rejected" -> OfficeResolveStage.REJECTED
    snapshot.string("status") == "expired" -> OfficeResolveStage.EXPIRED
    snapshot.string("status") == "resolved" && snapshot.nullableObject("resolution") != null ->
        OfficeResolveStage.READY
    reading -> OfficeResolveStage.READING
    else -> OfficeResolveStage.UNKNOWN
}

/**
 * Example: reads of 3 always stops recovery for resolve and preparation snapshots; any other quote
 * snapshot kind recovers without a limit, and no snapshot never recovers.
 */
internal fun officeAutomaticRecovery(intent: OfficeIntent, reads: Int): Boolean {
    val snapshot = intent.snapshot ?: return false
    return if (intent.family == "resolve") reads < 3 &&
        snapshot.string("status") !in setOf("unresolved", "resolved", "rejected", "expired") &&
        !snapshot.obj("review").bool("required")
    else if (snapshot.string("kind") == "preparation")
        reads < 3 &&
            snapshot.obj("preparation").string("status") !in setOf("quote_unresolved", "quote_rejected") &&
            !snapshot.obj("preparation").obj("review").bool("required")
    else true
}

internal fun officeScanEntry(view: OfficeView, profile: OfficeProfileView?) =
    profile?.profile?.takeIf {
        (OfficeImportedProfileV2.isProfile(it) || it.string("kycStatus") == "approved") &&
            it.string("registrationStatus") == "confirmed" &&
            strings(it, "missingFields").isEmpty() && it.bool("enabled") && view.intent == null
    }?.let {
        when {
            view.choice != null -> OfficeScanEntry.SCAN
            view.busy -> OfficeScanEntry.WAIT
            else -> OfficeScanEntry.REFRESH
        }
    } ?: OfficeScanEntry.NONE

/**
 * No intent makes the let yield null, which == true turns into false.
 */
internal fun officeOfferResolveContinuation(view: OfficeView) = view.intent?.let { intent ->
    intent.family == "resolve" && intent.snapshot?.string("status") == "unresolved" &&
        view.nextOrder !in setOf(OfficeNextOrderBlock.UNSETTLED, OfficeNextOrderBlock.HISTORY_FULL)
} == true
