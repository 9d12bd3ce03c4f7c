/*
 * Accepts only 16- or 32-byte entropy, zeroing the array before rejecting any other length.
 */
package app.ralnotor.wallet.beta

class SensitiveEntropy(bytes: ByteArray) : SensitiveBytes(bytes) {
    init {
        if (bytes.size !in setOf(16, 32)) {
            bytes.fill(0)
            throw IllegalArgumentException("Unexpected BIP-39 entropy length")
        }
    }
}
