/*
 * Says whether protection can be attempted, with optional message and settings target.
 */
package app.ralnotor.wallet.beta

internal data class WalletProtectionStatus(
    val canAttempt: Boolean,
    val message: WalletText? = null,
    val settings: ProtectionSettings? = null,
)
