/*
 * Plain JVM tests for the address, unit and transaction-check rules. The verifier must accept one
 * hand-built TRX transfer and refuse it once any shown field, hash, block, fee cap, chain or time
 * is changed. The transfer bytes come from the small protobuf writer at the end of the class.
 */
package app.ralnotor.wallet.beta

import java.math.BigInteger
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TronRulesTest {
    private val usdtHex = "41a614f803b6fd780986a42c78ec9c7f77e6ded13c"
    private val owner = TronPublicAddress.canonical("41" + "11".repeat(20))
    private val recipient = TronPublicAddress.canonical("41" + "22".repeat(20))

    @Test
    fun canonicalAddressTakesBase58AndHexAndRefusesTheRest() {
        assertEquals("TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t", TronPublicAddress.canonical(usdtHex))
        assertEquals("TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t", TronPublicAddress.canonical("TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"))
        // Refused: the last character changed, an extra leading character, prefix byte 42 instead
        // of 41, a cut-short hex string, a leading space and the empty string.
        for (bad in listOf("TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6u", "1TW9KUaxmXMsNNTy1c8BU1vN9ngJsfaKm3b", "42" + usdtHex.drop(2),
                "41a614f803", " TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t", "")) {
            assertTrue(bad, runCatching { TronPublicAddress.canonical(bad) }.isFailure)
        }
    }

    @Test
    fun unitsParseStrictlyAndPrintPlain() {
        assertEquals(BigInteger.ZERO, parseUnits("0"))
        assertEquals(BigInteger("1100000"), "1100000".parseUnits())
        for (bad in listOf("-1", "+1", "01", "1.5", "1e6", " 1", "", "1".repeat(79))) {
            assertTrue(bad, runCatching { parseUnits(bad) }.isFailure)
        }
        // Six decimal places with trailing zeros dropped, so 1_500_000 units print as 1.5 and
        // 12_345_678_000_001 as 12345678.000001.
        assertEquals(listOf("1.5", "0.1", "0", "12345678.000001"),
            listOf(1_500_000L, 100_000L, 0L, 12_345_678_000_001L).map { tokenAmount(BigInteger.valueOf(it)) })
        // 10_000 units print as 0.01, which the threshold parser reads back as 10_000.
        assertEquals(BigInteger.valueOf(10_000), smallTransferThreshold(BigInteger.valueOf(10_000).tokenAmount()))
    }

    @Test
    fun verifierRefusesEveryChangedField() {
        val now = System.currentTimeMillis()
        val good = trxIntent(now)
        assertEquals(TronAsset.TRX, TronTransactionVerifier.validate(good, now).asset)
        // now - 200_000 dates the intent 200 s back, and lifetime 121_000 puts field 8 at 121 s
        // past the timestamp, while the default of 60_000 is accepted.
        val refused = listOf(
            good.copy(displayedAmountUnits = "1500001"),
            good.copy(displayedRecipientAddress = owner),
            good.copy(displayedAssetId = "USDT"),
            good.copy(txIdHex = "00".repeat(32)),
            good.copy(referenceBlockId = "00".repeat(32)),
            good.copy(authorizedFeeCapSun = "0"),
            good.copy(chain = "TRON_NILE"),
            trxIntent(now - 200_000),
            trxIntent(now, lifetime = 121_000),
        )
        refused.forEach { assertTrue(runCatching { TronTransactionVerifier.validate(it, now) }.isFailure) }
    }

    /**
     * Field 1 and field 4 take slices of a fixed 32-byte block. Field 8 holds timestamp + lifetime
     * and field 14 holds the timestamp, and the txIdHex passed in is the SHA-256 of the raw bytes
     * built here.
     */
    private fun trxIntent(timestamp: Long, lifetime: Long = 60_000): UnsignedTronIntent {
        val block = ByteArray(32) { (it * 7).toByte() }
        val transfer = bytes(1, owner.rawAddress()) + bytes(2, recipient.rawAddress()) + number(3, 1_500_000)
        val any = bytes(1, "type.googleapis.com/protocol.TransferContract".toByteArray()) + bytes(2, transfer)
        val raw = bytes(1, block.copyOfRange(6, 8)) + bytes(4, block.copyOfRange(8, 16)) +
            number(8, timestamp + lifetime) + bytes(11, number(1, 1) + bytes(2, any)) + number(14, timestamp)
        return UnsignedTronIntent(raw, owner, recipient, "TRX", "1500000", "1100000",
            MessageDigest.getInstance("SHA-256").digest(raw).toHex(), block.toHex(), timestamp - 3_000)
    }

    private fun String.rawAddress(): ByteArray =
        (if (this == owner) "41" + "11".repeat(20) else "41" + "22".repeat(20)).hexBytes()

    /**
     * Base-128 with the low 7 bits first and the high bit set on every byte but the last, so
     * 1_500_000 becomes E0 C6 5B.
     */
    private fun varint(value: Long): ByteArray {
        val out = mutableListOf<Byte>()
        var rest = value
        while (rest >= 0x80) { out += ((rest and 0x7f) or 0x80).toByte(); rest = rest ushr 7 }
        out += rest.toByte()
        return out.toByteArray()
    }

    /**
     * A tag is field shl 3 plus wire type 0 for numbers or 2 for length-prefixed bytes, so
     * bytes(11, …) starts with 0x5A.
     */
    private fun number(field: Int, value: Long) = varint((field shl 3).toLong()) + varint(value)
    private fun bytes(field: Int, value: ByteArray) = varint((field shl 3 or 2).toLong()) + varint(value.size.toLong()) + value
}
