/*
 * Packs a 12-byte IV and a 32- or 48-byte ciphertext into a length-prefixed blob and reads it
 * back. decode checks each field in the order encode writes it and rejects any mismatch or
 * trailing bytes with IllegalArgumentException.
 */
package app.ralnotor.wallet.beta

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Serializes the AES-GCM IV and the encrypted entropy into a single versioned blob.
 */
internal object VaultEnvelopeCodec {
    private const val MAGIC = 0x4b435631 // KCV1
    private const val VERSION = 1
    private const val GCM_IV_BYTES = 12
    private val CIPHERTEXT_BYTES = setOf(32, 48)

    fun encode(iv: ByteArray, ciphertext: ByteArray): ByteArray {
        require(iv.size == GCM_IV_BYTES) { "Unexpected GCM IV length" }
        require(ciphertext.size in CIPHERTEXT_BYTES) { "Unexpected encrypted entropy length" }
        return ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeInt(MAGIC)
                output.writeInt(VERSION)
                // The header is 4+4+4+12+4 bytes plus the ciphertext, so a 32-byte ciphertext
                // gives a 60-byte blob.
                output.writeInt(iv.size)
                output.write(iv)
                output.writeInt(ciphertext.size)
                output.write(ciphertext)
            }
            // This is read after the DataOutputStream closes, so every written byte is already
            // flushed into the buffer.
            bytes.toByteArray()
        }
    }

    fun decode(encoded: ByteArray): VaultEnvelope =
        DataInputStream(ByteArrayInputStream(encoded)).use { input ->
            require(input.readInt() == MAGIC) { "Unknown wallet vault format" }
            require(input.readInt() == VERSION) { "Unsupported wallet vault version" }
            val ivLength = input.readInt()
            require(ivLength == GCM_IV_BYTES) { "Invalid wallet vault IV" }
            // readFully throws EOFException on a blob that ends early.
            val iv = ByteArray(ivLength).also(input::readFully)
            val ciphertextLength = input.readInt()
            require(ciphertextLength in CIPHERTEXT_BYTES) { "Invalid wallet vault ciphertext" }
            val ciphertext = ByteArray(ciphertextLength).also(input::readFully)
            // Even one extra byte after the ciphertext makes decoding fail.
            require(input.read() == -1) { "Unexpected trailing wallet vault data" }
            VaultEnvelope(iv, ciphertext)
        }
}
