/*
 * Result of looking up a signed entry: found with its entry, missing, or unavailable.
 */
package app.ralnotor.wallet.beta

sealed interface PaymentJournalLookup {
    data class Found(val entry: PaymentSignedJournalEntry) : PaymentJournalLookup
    data object Missing : PaymentJournalLookup
    data object Unavailable : PaymentJournalLookup
}
