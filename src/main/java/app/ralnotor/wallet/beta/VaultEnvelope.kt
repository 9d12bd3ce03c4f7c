/*
 * Holds the IV and ciphertext that VaultEnvelopeCodec writes and reads.
 */
package app.ralnotor.wallet.beta

internal data class VaultEnvelope(val iv: ByteArray, val ciphertext: ByteArray)
