/*
 * Declares the Tron wallet operations that a core implementation provides, plus a counter of the
 * words in recovery input.
 */
package app.ralnotor.wallet.beta

internal interface WalletCoreContract {
    fun createTronWallet(entropy: SensitiveEntropy): CreatedWallet
    fun restoreTronWallet(mnemonic: CharArray): RestoredWallet
    fun deriveTronDescriptor(entropy: SensitiveEntropy): PublicWalletDescriptor
    fun verifyTronIntent(intent: UnsignedTronIntent): VerifiedTronIntent
    fun signTronIntent(intent: VerifiedTronIntent, entropy: SensitiveEntropy): TronSignature
}

/**
 * Counts runs of non-whitespace, so "  a  b " gives 2, and empty or all-space input gives 0.
 */
fun recoveryWordCount(input: CharSequence): Int {
    var count = 0
    var inWord = false
    for (char in input) {
        if (char.isWhitespace()) {
            inWord = false
        } else if (!inWord) {
            inWord = true
            count++
        }
    }
    return count
}
