package app.ralnotor.wallet.beta

internal interface WalletCoreContract {
    fun createTronWallet(entropy: SensitiveEntropy): CreatedWallet
    fun restoreTronWallet(mnemonic: CharArray): RestoredWallet
    fun deriveTronDescriptor(entropy: SensitiveEntropy): PublicWalletDescriptor
    fun verifyTronIntent(intent: UnsignedTronIntent): VerifiedTronIntent
    /**
     * Signing accepts only a VerifiedTronIntent, so an UnsignedTronIntent must pass
     * verifyTronIntent first.
     */
    fun signTronIntent(intent: VerifiedTronIntent, entropy: SensitiveEntropy): TronSignature
}
