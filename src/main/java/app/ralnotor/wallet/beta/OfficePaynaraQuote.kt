/*
 * Carries a quote's fingerprint, its minor-unit settlement amount, the rate, an optional fee and
 * the expiry time.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

class OfficePaynaraQuote(
    val fingerprint: String,
    val settlementMinor: String,
    val rate: String,
    val reportedFee: String?,
    val expiresAt: Instant,
)
