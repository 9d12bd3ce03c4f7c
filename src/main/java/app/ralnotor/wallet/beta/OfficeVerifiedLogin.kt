package app.ralnotor.wallet.beta

import java.time.Instant

/**
 * App-library login state whose string form is redacted so it cannot be
 * printed accidentally.
 */
class OfficeVerifiedLogin internal constructor(
    internal val ticket: PaymentLoginTicket,
    internal val subject: String,
    internal val token: String,
    internal val expiry: Instant,
    internal val access: String,
    val recoveryKit: OfficeRecoveryKit?,
    val requiresPasskeyLogin: Boolean,
    internal val deviceKey: Boolean = false,
) {
    /**
     * This constant keeps token, access and subject out of string templates and logs that rely on
     * toString.
     */
    override fun toString(): String = "OfficeVerifiedLogin(redacted)"
}
