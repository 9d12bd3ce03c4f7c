/*
 * Holds a saved session; the init block rejects bad values, and toString hides the token.
 */
package app.ralnotor.wallet.beta

import java.time.Instant
import java.time.temporal.ChronoUnit

class OfficeSavedSession(
    val subject: String,
    val environment: String,
    val token: String,
    val expiry: Instant,
    val deviceKey: Boolean = false,
) {
    init {
        OfficeDiditProtocol.uuid(subject)
        require(environment in setOf("sandbox", "production"))
        // A token has 1 to 2048 characters, each an ASCII letter, digit or one of -._~+/=.
        require(token.length in 1..2048 && token.all { it in '!'..'~' && (it.isLetterOrDigit() || it in "-._~+/=") })
        // The expiry may carry no precision finer than microseconds.
        require(expiry == expiry.truncatedTo(ChronoUnit.MICROS))
    }

    override fun toString(): String = "OfficeSavedSession(redacted)"
}
