package app.ralnotor.wallet.beta

/**
 * Data class, so two strings with the same text are equal.
 */
data class OString(val value: String) : OValue
