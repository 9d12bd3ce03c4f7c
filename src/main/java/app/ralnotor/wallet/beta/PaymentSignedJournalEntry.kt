/*
 * Journal entry type holding just one funding preview binding.
 */
package app.ralnotor.wallet.beta

data class PaymentSignedJournalEntry(val binding: FundingPreviewBinding)
