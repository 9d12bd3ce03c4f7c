package app.ralnotor.wallet.beta

import java.math.BigInteger

fun BigInteger.positiveLongExact(): Long {
    // Zero passes; at most 63 bits keeps the value non-negative within Long.
    require(signum() >= 0 && bitLength() <= 63) { "Amount exceeds supported range" }
    return toLong()
}

fun String.hexBytes(exactSize: Int? = null): ByteArray {
    // Lowercase hex only, even length, 1 to 16384 bytes.
    require(length in 2..32768 && length % 2 == 0 && matches(Regex("[0-9a-f]+")))
    exactSize?.let { require(length == it * 2) }
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
