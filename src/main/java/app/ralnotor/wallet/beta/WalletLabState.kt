/*
 * Models each screen the wallet lab flow can show as one sealed state, so an exhaustive `when`
 * must cover all nine cases; only Restore holds an optional error.
 */
package app.ralnotor.wallet.beta

internal sealed interface WalletLabState {
    data object Welcome : WalletLabState
    data class Restore(val error: WalletText? = null, val protectionError: Boolean = false) : WalletLabState
    data class BackupWords(
        val descriptor: PublicWalletDescriptor,
        val backupPreviouslyVerified: Boolean
    ) : WalletLabState
    /**
     * Keeps BackupWords' descriptor and prior-verification flag, adding the chosen word indices
     * and an attempt number.
     */
    data class VerifyBackup(
        val descriptor: PublicWalletDescriptor,
        val wordIndices: List<Int>,
        val attempt: Int,
        val backupPreviouslyVerified: Boolean
    ) : WalletLabState
    data class Ready(val descriptor: PublicWalletDescriptor, val backupVerified: Boolean) : WalletLabState
    data object Safety : WalletLabState
    data object ExistingVaultLocked : WalletLabState
    data class Busy(val message: WalletText) : WalletLabState
    data class Error(val message: WalletText) : WalletLabState
}
