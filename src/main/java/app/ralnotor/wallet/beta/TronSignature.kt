/*
 * Holds a transaction ID with its rsv signature bytes and signer address.
 */
package app.ralnotor.wallet.beta

data class TronSignature(
    val txId: ByteArray,
    val rsv: ByteArray,
    val signerAddress: String
)
