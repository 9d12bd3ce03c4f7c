/*
 * Pairs a new wallet's mnemonic characters with its public descriptor.
 */
package app.ralnotor.wallet.beta

internal data class CreatedWallet(
    val mnemonic: CharArray,
    val descriptor: PublicWalletDescriptor,
)
