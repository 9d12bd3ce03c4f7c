package app.ralnotor.wallet.beta

/**
 * The amount and recipient stay raw strings, and nothing validates them here.
 */
internal class OfficeInputDraft(val key: String, val amount: String, val recipient: String)
