package app.ralnotor.wallet.beta

/**
 * Keeps the number's source text, so equality is on the text: "1" and "1.0" differ.
 */
data class ONumber(val value: String) : OValue
