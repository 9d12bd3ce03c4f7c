/*
 * Fills a buffer sized for the requested word count from SecureRandom and hands it to
 * SensitiveEntropy.
 */
package app.ralnotor.wallet.beta

import java.security.SecureRandom

class SecureEntropySource {
    private val random = SecureRandom()

    fun generate(words: Int = TronWalletSpec.MNEMONIC_WORDS): SensitiveEntropy {
        val bytes = ByteArray(TronWalletSpec.entropyBytes(words))
        var ok = false
        return try {
            random.nextBytes(bytes)
            SensitiveEntropy(bytes).also { ok = true }
        } finally {
            // Zeroes the buffer if random generation or validation threw.
            if (!ok) bytes.fill(0)
        }
    }
}
