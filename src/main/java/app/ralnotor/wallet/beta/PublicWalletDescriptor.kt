/*
 * Holds a wallet's chain, address, derivation path and recovery fingerprint as strings.
 */
package app.ralnotor.wallet.beta

data class PublicWalletDescriptor(
    val chain: String,
    val address: String,
    val derivationPath: String,
    val recoveryFingerprint: String
)
