/*
 * Holds a session's bearer token, expiry and a volatile office-access projection.
 * checkingProjection clears projectionValid until the next projection call sets both fields.
 * Private setters confine changes to these methods, and toString hides the token.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

internal class OfficeLease @JvmOverloads constructor(
    val identity: PaymentAccountSession,
    private val token: String,
    val expiresAt: Instant,
    access: String = "pending_control",
    val deviceKey: Boolean = false
) {
    @Volatile
    var officeAccess: String = access
        private set

    @Volatile
    var projectionValid: Boolean = true
        private set

    internal fun checkingProjection() { projectionValid = false }

    internal fun projection(access: String) {
        // Any value outside these three throws and leaves both fields unchanged.
        require(access in setOf("pending_control", "authorized", "suspended_recovery"))
        officeAccess = access
        projectionValid = true
    }

    internal fun bearer(): String = token
    override fun toString(): String = "OfficeLease(redacted)"
}
