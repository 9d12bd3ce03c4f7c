/*
 * Pairs a wallet's public descriptor with its sensitive entropy.
 */
package app.ralnotor.wallet.beta

data class RestoredWallet(val descriptor: PublicWalletDescriptor, val entropy: SensitiveEntropy)
