@file:JvmName("WalletScreenCaptureGuardKt")

package app.ralnotor.wallet.beta

/**
 * Screens that show or take the backup words must be protected from screen capture.
 */
internal fun WalletLabState.requiresSecureScreen(): Boolean = when (this) {
    is WalletLabState.BackupWords,
    is WalletLabState.VerifyBackup,
    is WalletLabState.Restore,
    -> true
    // Every other state is listed without an else branch, so a new state must be classified before
    // this compiles.
    WalletLabState.Welcome,
    WalletLabState.Safety,
    WalletLabState.ExistingVaultLocked,
    is WalletLabState.Busy,
    is WalletLabState.Ready,
    is WalletLabState.Error,
    -> false
}
