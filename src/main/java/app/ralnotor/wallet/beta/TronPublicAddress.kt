/*
 * Converts a TRON address, given either as 42 hex characters starting with 41 or as base58check
 * text, into base58check text. Both paths produce the 21-byte payload, which must start with byte
 * 0x41. canonical then appends a four-byte double SHA-256 checksum and encodes the 25 bytes in
 * base 58.
 */
package app.ralnotor.wallet.beta

import java.math.BigInteger
import java.security.MessageDigest

/** TRON addresses: base58check T… or hex 41… in, the base58check T… form out. */
object TronPublicAddress {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun canonical(address: String): String {
        // The hex form carries no checksum, so it is only pattern-checked here; its checksum is
        // computed below.
        val payload = if (address.matches(Regex("41[0-9a-fA-F]{40}"))) {
            address.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        } else {
            require(address.length in 25..40 && address.all { it in ALPHABET }) { "Invalid TRON address" }
            // Reads the text as one big-endian base-58 number; toByteArray can add a leading zero
            // sign byte, which is dropped.
            val decoded = address.fold(BigInteger.ZERO) { value, char ->
                value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(ALPHABET.indexOf(char).toLong()))
            }.toByteArray().let { if (it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
            // Each leading '1' stands for one zero byte.
            val bytes = ByteArray(address.takeWhile { it == '1' }.length) + decoded
            require(bytes.size == 25 && checksum(bytes.copyOfRange(0, 21)).contentEquals(bytes.copyOfRange(21, 25))) {
                "Invalid TRON address"
            }
            bytes.copyOfRange(0, 21)
        }
        require(payload[0] == 0x41.toByte()) { "Invalid TRON address" }
        // Digits come out least significant first, hence the reverse; no leading '1' is needed
        // because the first byte is 0x41, never zero.
        var value = BigInteger(1, payload + checksum(payload))
        val text = StringBuilder()
        while (value.signum() > 0) {
            val (quotient, remainder) = value.divideAndRemainder(BigInteger.valueOf(58))
            text.append(ALPHABET[remainder.toInt()])
            value = quotient
        }
        return text.reverse().toString()
    }

    private fun checksum(payload: ByteArray): ByteArray {
        val sha256 = MessageDigest.getInstance("SHA-256")
        return sha256.digest(sha256.digest(payload)).copyOfRange(0, 4)
    }
}
