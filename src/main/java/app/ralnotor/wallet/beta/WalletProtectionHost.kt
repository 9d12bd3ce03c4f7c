/*
 * The contract a screen implements to show and act on device protection.
 */
package app.ralnotor.wallet.beta

internal interface WalletProtectionHost {
    val deviceProtection: WalletProtectionStatus
    val protectionNotice: WalletText?

    fun openProtectionSettings()
    fun cancelWalletConfirmation()
}
