/*
 * Checks that a saved, not yet attempted accept intent still matches its base OfficeIntent field
 * by field, snapshot and choice included. It then reruns the eligibility rules at the saved
 * confirmation time, optionally against a newer authority choice.
 */
package app.ralnotor.wallet.beta

internal object OfficeAcceptPersistence {
    fun validate(base: OfficeIntent, saved: OfficeAcceptIntent, authority: OObject = base.choice) {
        require(!saved.attempted && saved.localId == base.localId && saved.baseVersion == base.version && saved.baseline == base.snapshot)
        require(saved.subject == base.subject && saved.environment == base.environment && saved.organization == base.organization && saved.rootKey == base.rootKey && saved.orderId == base.orderId && saved.choice == base.choice)
        OfficeAcceptRules.eligible(saved.baseline.obj("order"), saved.choice, saved.confirmedAt, authority)
    }
}
