// Stand-in for the Office API: reads EMV merchant QR payloads (TLV entries, CRC-16 in tag 63) the way
// the payment providers behind the Office API would, for payment-order resolution and Paynara checks.
package standin

import java.math.BigDecimal

internal class OfficeEmvCode(val fields: Map<String, String>) {
    val currency: String? get() = fields["53"]
    val country: String? get() = fields["58"]
    val amount: String? get() = fields["54"]
    val merchantName: String? get() = fields["59"]?.trim()?.takeIf { it.isNotEmpty() }

    /** Last four digits of the beneficiary account in a VietQR (tag 38 -> 01 -> 01), if any. */
    val accountTail: String?
        get() = fields["38"]?.let(OfficeEmv::entries)?.get("01")?.let(OfficeEmv::entries)?.get("01")
            ?.filter(Char::isDigit)?.takeIf { it.length >= 4 }?.takeLast(4)

    /** The fixed amount in minor units of a currency with this scale, or null when the QR has none. */
    fun amountMinor(scale: Int): String? = amount?.let {
        require(Regex("[0-9]+(\\.[0-9]+)?").matches(it))
        BigDecimal(it).movePointRight(scale).toBigIntegerExact().also { minor -> require(minor.signum() > 0) }.toString()
    }
}

internal object OfficeEmv {
    /** A payload with tag 00 = "01", unique non-empty tags and a valid CRC as its last entry, else null. */
    fun read(raw: String): OfficeEmvCode? = runCatching {
        val fields = requireNotNull(entries(raw))
        require(fields["00"] == "01" && raw.startsWith("000201"))
        require(raw.length >= 8 && raw.substring(raw.length - 8, raw.length - 4) == "6304")
        require(fields["63"]?.uppercase() == String.format("%04X", crc(raw.dropLast(4))))
        OfficeEmvCode(fields)
    }.getOrNull()

    /** Top-level TLV entries: two-digit id, two-digit length in code points, value. */
    fun entries(raw: String): Map<String, String>? {
        val fields = LinkedHashMap<String, String>()
        var offset = 0
        while (offset < raw.length) {
            if (offset + 4 > raw.length) return null
            val head = raw.substring(offset, offset + 4)
            if (!head.all(Char::isDigit)) return null
            val next = runCatching { raw.offsetByCodePoints(offset + 4, head.substring(2).toInt()) }.getOrNull() ?: return null
            val value = raw.substring(offset + 4, next)
            if (value.isEmpty() || fields.put(head.substring(0, 2), value) != null) return null
            offset = next
        }
        return fields
    }

    /** CRC-16/CCITT-FALSE over the UTF-8 bytes. */
    fun crc(text: String): Int {
        var crc = 0xFFFF
        for (byte in text.toByteArray(Charsets.UTF_8)) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xFFFF }
        }
        return crc
    }
}
