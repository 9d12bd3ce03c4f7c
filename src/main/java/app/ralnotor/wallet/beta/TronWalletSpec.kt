/*
 * Fixed TRON wallet parameters, and the two-way mapping between recovery-word count and BIP-39
 * entropy size used during creation and restore.
 */
package app.ralnotor.wallet.beta

object TronWalletSpec {
    const val CHAIN: String = "TRON_MAINNET"
    const val COIN_TYPE: Int = 195
    const val DERIVATION_PATH: String = "m/44'/195'/0'/0/0"
    const val MNEMONIC_WORDS: Int = 24
    const val ENTROPY_BITS: Int = 256
    const val ENTROPY_BYTES: Int = 32

    val SUPPORTED_MNEMONIC_WORDS: Set<Int> = setOf(12, 24)

    /**
     * 12 words need 16 bytes and 24 need 32; any other count throws IllegalArgumentException.
     */
    fun entropyBytes(words: Int): Int = when (words) {
        12 -> 16
        24 -> 32
        else -> throw IllegalArgumentException("Choose 12 or 24 recovery words")
    }

    /**
     * Inverse of entropyBytes; entropy lengths other than 16 or 32 throw.
     */
    fun mnemonicWords(entropyBytes: Int): Int = when (entropyBytes) {
        16 -> 12
        32 -> 24
        else -> throw IllegalArgumentException("Unexpected BIP-39 entropy length")
    }
}
