/*
 * Exception carrying an HTTP status, 0 by default, with a fixed message.
 */
package app.ralnotor.wallet.beta

internal class OfficeDiditFailure(
    val status: Int = 0
) : Exception("Identity verification is unavailable")
