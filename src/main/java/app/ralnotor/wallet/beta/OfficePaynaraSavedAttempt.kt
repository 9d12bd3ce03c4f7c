/*
 * Pairs an attempt's request id with its currency; equality compares both fields.
 */
package app.ralnotor.wallet.beta

data class OfficePaynaraSavedAttempt(
    val requestId: String,
    val currency: OfficePaynaraCurrency,
)
