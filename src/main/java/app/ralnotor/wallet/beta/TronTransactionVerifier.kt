/*
 * Decodes raw protobuf transaction bytes and checks them against an approved intent. decode
 * accepts only a plain transfer (type 1) or a contract call (type 31) to one fixed contract, and
 * throws on anything else. validate runs decode first, then compares each decoded value with the
 * displayed one, the local fee policy and the current time.
 */
package app.ralnotor.wallet.beta

import java.math.BigInteger
import java.security.MessageDigest

object TronTransactionVerifier {
    data class Decoded(
        val owner: String,
        val recipient: String,
        val asset: TronAsset,
        val amount: Long,
        val feeLimit: Long,
        val timestamp: Long,
        val expiration: Long,
        val referenceBytes: ByteArray,
        val referenceHash: ByteArray
    )

    fun decode(raw: ByteArray): Decoded {
        require(raw.size in 1..16_384) { "Invalid transaction size" }
        /**
         * Each level is read with an explicit set of field numbers, and the reference fields must
         * be exactly 2 and 8 bytes.
         */
        val root = ProtoFields(raw, setOf(1, 4, 8, 11, 14, 18))
        val referenceBytes = root.bytes(1)
        require(referenceBytes.size == 2)
        val referenceHash = root.bytes(4)
        require(referenceHash.size == 8)
        val expiration = root.number(8)
        val timestamp = root.number(14)
        /**
         * A missing fee limit reads as 0, which a transfer requires and a contract call rejects.
         */
        val feeLimit = root.optionalNumber(18) ?: 0L
        val contract = ProtoFields(root.bytes(11), setOf(1, 2))
        val contractType = contract.number(1)
        val parameter = ProtoFields(contract.bytes(2), setOf(1, 2))
        val parameterType = parameter.bytes(1).toString(Charsets.US_ASCII)
        val parameterBytes = parameter.bytes(2)
        val owner: String
        val recipient: String
        val asset: TronAsset
        val amount: Long
        when (contractType) {
            1L -> {
                require(parameterType == "type.googleapis.com/protocol.TransferContract")
                val values = ProtoFields(parameterBytes, setOf(1, 2, 3))
                owner = values.bytes(1).tronAddress()
                recipient = values.bytes(2).tronAddress()
                amount = values.number(3)
                require(feeLimit == 0L) { "Unexpected TRX fee_limit" }
                asset = TronAsset.TRX
            }
            31L -> {
                require(parameterType == "type.googleapis.com/protocol.TriggerSmartContract")
                val values = ProtoFields(parameterBytes, setOf(1, 2, 4))
                owner = values.bytes(1).tronAddress()
                val contractAddress = values.bytes(2).tronAddress()
                require(contractAddress == "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t") {
                    "Untrusted token contract"
                }
                val data = values.bytes(4)
                // The 68 call bytes are a 4-byte selector followed by two 32-byte words: first 12
                // zero bytes and a 20-byte recipient, then the amount.
                require(data.size == 68 && data.copyOfRange(0, 4).toHex() == "a9059cbb") {
                    "Unsupported contract call"
                }
                require(data.copyOfRange(4, 16).all { it == 0.toByte() }) { "Invalid address padding" }
                // The recipient gets the 0x41 prefix byte so that it forms the same 21-byte
                // address shape as the owner.
                recipient = (byteArrayOf(0x41) + data.copyOfRange(16, 36)).tronAddress()
                // The amount word is read as unsigned big-endian and must fit in 63 bits.
                amount = BigInteger(1, data.copyOfRange(36, 68)).positiveLongExact()
                asset = TronAsset.USDT
                require(feeLimit > 0L) { "Missing energy limit" }
            }
            else -> error("Unsupported transaction type")
        }
        require(amount > 0 && timestamp > 0 && expiration > timestamp)
        return Decoded(owner, recipient, asset, amount, feeLimit, timestamp, expiration,
            referenceBytes, referenceHash)
    }

    /** Checks the decoded transaction against every displayed and approved value and its time bounds. */
    internal fun validate(intent: UnsignedTronIntent, now: Long): Decoded {
        val decoded = decode(intent.rawData)
        require(intent.chain == TronWalletSpec.CHAIN) { "Wrong network" }
        require(intent.txIdHex.matches(Regex("[0-9a-f]{64}"))) { "Invalid transaction ID" }
        require(MessageDigest.getInstance("SHA-256").digest(intent.rawData).toHex() == intent.txIdHex) {
            "Transaction ID does not match bytes"
        }
        require(decoded.owner == TronPublicAddress.canonical(intent.displayedOwnerAddress)) { "Wrong wallet owner" }
        require(decoded.recipient == TronPublicAddress.canonical(intent.displayedRecipientAddress)) { "Recipient changed" }
        require(decoded.asset.name == intent.displayedAssetId) { "Asset changed" }
        // The amount is compared as decimal text, so a displayed "010" does not match 10.
        require(decoded.amount.toString() == intent.displayedAmountUnits) { "Amount changed" }
        // The approved cap must lie within local policy and cover the transaction's fee limit.
        val policyCap = intent.authorizedFeeCapSun.parseUnits().positiveLongExact()
        // For a transfer the fee limit is 0, so only the cap's 1..115,000,000 range applies.
        require(policyCap in 1..115_000_000L &&
            decoded.feeLimit <= 100_000_000L &&
            policyCap >= decoded.feeLimit) { "Fee exceeds local policy or approval" }
        require(decoded.timestamp in (now - 120_000L)..(now + 10_000L)) { "Transaction timestamp is stale" }
        // With now = 1,000,000 ms, a timestamp of 990,000 and an expiration of 1,050,000 pass: the
        // window is 60 s, under 120 s, and 50 s remain, above 15 s.
        require(decoded.expiration - decoded.timestamp <= 120_000L &&
            decoded.expiration - now >= 15_000L) { "Preview expired; refresh it" }
        // The block ID must be 64 lowercase hex characters, and its bytes 6..8 and 8..16 must
        // equal the two reference fields.
        val reference = intent.referenceBlockId.hexBytes(32)
        require(decoded.referenceBytes.contentEquals(reference.copyOfRange(6, 8)) &&
            decoded.referenceHash.contentEquals(reference.copyOfRange(8, 16))) { "Block reference does not match" }
        require(now - 180_000L <= intent.referenceBlockTimestamp &&
            intent.referenceBlockTimestamp <= now + 10_000L) { "Reference block is stale" }
        return decoded
    }

    private fun ByteArray.tronAddress(): String {
        // Only 21-byte values that start with 0x41 are taken as addresses.
        require(size == 21 && this[0] == 0x41.toByte())
        return TronPublicAddress.canonical(toHex())
    }
}

fun BigInteger.positiveLongExact(): Long {
    // Zero passes, but 2^63 has a bit length of 64 and fails.
    require(signum() >= 0 && bitLength() <= 63) { "Amount exceeds supported range" }
    return toLong()
}

fun String.hexBytes(exactSize: Int? = null): ByteArray {
    // Uppercase, odd-length and empty input is rejected, and an exactSize of 32 requires 64
    // characters.
    require(length in 2..32768 && length % 2 == 0 && matches(Regex("[0-9a-f]+")))
    exactSize?.let { require(length == it * 2) }
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

/**
 * Masking with 0xff prints a negative byte such as -1 as "ff".
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
