/*
 * Funds a payment through callbacks, in an order set by the types: prepare yields the funding that
 * signAndSave signs, and its journal entry is what broadcastSaved sends.
 */
package app.ralnotor.wallet.beta

interface PaymentFundingPort {
    fun prepare(terms: PaymentOrderTerms, reply: (OrderPortResult<PaymentPreparedFunding>) -> Unit)
    fun signAndSave(preview: PaymentPreparedFunding, grant: PaymentAuthenticationGrant, reply: (OrderPortResult<PaymentSignedJournalEntry>) -> Unit)
    fun broadcastSaved(entry: PaymentSignedJournalEntry, reply: (PaymentBroadcastOutcome) -> Unit)
    /**
     * Returns directly rather than through a callback, unlike the other steps.
     */
    fun lookupSigned(transactionId: String): PaymentJournalLookup
}
