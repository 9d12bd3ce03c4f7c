/*
 * Pairs a wallet's public descriptor with whether its backup was verified.
 */
package app.ralnotor.wallet.beta

data class StoredWalletMetadata(
    val descriptor: PublicWalletDescriptor,
    val backupVerified: Boolean
)
