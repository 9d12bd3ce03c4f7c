/*
 * Validates and encodes the JSON bodies a wallet sends to and accepts from a QR payment service,
 * mainly in THB, with other currencies allowed in the multigeo flow. Amounts travel as decimal
 * strings of minor units that must match the satang pattern. qrTerms reads an EMV QR payload's TLV
 * entries to find its currency, any fixed amount and the merchant name. checkRequest and
 * confirmRequest build outgoing bodies through OfficeJson under REQUEST_LIMIT. parse and
 * parseHistory decode responses and throw on any unexpected key, status or format, largely through
 * require.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant

internal object OfficePaynaraTHBProtocol {
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
    /**
     * Minor-unit amounts must be positive integers of at most 78 digits with no leading zero, so
     * "0" and "007" both fail.
     */
    private val satang = Regex("[1-9][0-9]{0,77}")
    /**
     * Accepts a comma or dot separator with at most two fraction digits, as in "12,5".
     */
    private val decimals = Regex("[0-9]{1,10}([.,][0-9]{1,2})?")
    private val whole = Regex("[0-9]{1,10}")
    private val fingerprint = Regex("[0-9a-f]{64}")
    /**
     * Unsigned rate or fee, in plain or exponent form, such as "0.0275" or "2.75e-2".
     */
    private val decimal = Regex("(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]{1,2})?")
    private val emvAmount = Regex("[0-9]+(\\.[0-9]+)?")
    /**
     * Stricter than emvAmount: leading zeros such as "05.00" are rejected; only ARS uses it.
     */
    private val canonicalEmvAmount = Regex("(0|[1-9][0-9]*)(\\.[0-9]+)?")
    val resolvedPayment = setOf("payment_approved", "payment_not_sent")
    private val closedCheck = setOf("check_expired", "check_abandoned", "payment_not_sent")
    private val paymentStatuses = setOf("payment_pending", "payment_approved", "payment_failed", "payment_review")
    /**
     * Keys present in every response; closed and review responses must carry exactly these.
     */
    private val common = setOf("schemaVersion", "clientRequestId", "status", "currency", "paymentEnabled")

    fun requestId(value: String): String {
        require(uuid.matches(value))
        return value
    }

    /**
     * For THB at scale 2, "12,5" becomes 12.5, then 1250, then "1250". Input that fails the syntax
     * returns null, and so does "0", because the satang pattern rejects it.
     */
    fun amountMinor(input: String, currency: OfficePaynaraCurrency = OfficePaynaraCurrency.THB): String? {
        val syntax = if (currency.scale == 0) whole else decimals
        if (!syntax.matches(input)) return null
        val minor = BigDecimal(input.replace(',', '.'))
            .movePointRight(currency.scale)
            .toBigIntegerExact()
            .toString()
        return minor.takeIf(satang::matches)
    }

    fun amountDisplay(units: String): String = OfficePaynaraCurrency.THB.display(units)

    /**
     * Treats units as an unscaled integer, so "1250" at scale 2 gives "12.50 THB".
     */
    fun moneyDisplay(units: String, currency: String, scale: Int = 2): String {
        val value = BigDecimal(BigInteger(units), scale).toPlainString()
        return "$value $currency"
    }

    /**
     * The payload must have no surrounding whitespace, 2 to 1000 scalars and no control
     * characters. Any exception from scalarCount becomes false.
     */
    fun qrIsBounded(raw: String): Boolean = runCatching {
        raw == raw.trim() && OfficeUnicode.scalarCount(raw) in 2..1_000 &&
            raw.none(Char::isISOControl)
    }.getOrDefault(false)

    fun qrTerms(raw: String): OfficePaynaraQrTerms? {
        if (!qrIsBounded(raw)) return null
        val fields = mutableMapOf<String, String>()
        val seen = mutableSetOf<String>()
        var offset = 0
        var unreserved = true
        var crc: Int? = null
        // Walk the EMV TLV entries: two-digit id, two-digit length (in code points), value.
        while (offset < raw.length) {
            // A truncated entry without its four-digit id and length header invalidates the whole
            // payload.
            if (offset + 4 > raw.length) return null
            val id = raw.substring(offset, offset + 2)
            val length = raw.substring(offset + 2, offset + 4)
            if (!(id + length).all { it in '0'..'9' }) return null
            val valueLength = length.toInt()
            // The length counts code points, not chars. If it runs past the end,
            // offsetByCodePoints throws, and that becomes null.
            val next = runCatching { raw.offsetByCodePoints(offset + 4, valueLength) }.getOrNull() ?: return null
            val value = raw.substring(offset + 4, next)
            // Stays true only while no id repeats and no entry is empty; the CRC is trusted only
            // in that case.
            unreserved = unreserved && seen.add(id) && valueLength != 0
            // A repeated currency (53), amount (54) or country (58) rejects the payload, while a
            // repeated merchant name (59) keeps its last value.
            if (id in setOf("53", "54", "58") && fields.put(id, value) != null) return null
            if (id == "59") fields[id] = value
            // A CRC is read only from a final 63 entry with a four-character value. Non-hex text
            // leaves crc null, so crcValid is false.
            if (id == "63" && next == raw.length && valueLength == 4) {
                crc = value.takeIf { it.matches(Regex("[0-9a-fA-F]{4}")) }?.toInt(16)
            }
            offset = next
        }
        // Exactly one currency must match both the 53 and 58 values; no match or an ambiguous
        // match yields null.
        val currency = OfficePaynaraCurrency.entries
            .singleOrNull { fields["53"] == it.qrCurrency && fields["58"] == it.qrCountry }
            ?: return null
        // The checksum covers everything except the last four hex characters, so it includes the
        // "6304" header. The payload must also open with the entry of id 00, length 02 and value
        // 01.
        val crcValid = unreserved && raw.startsWith("000201") && crc == qrCrc(raw.dropLast(4))
        // Only ARS needs a valid CRC. Other currencies pass without one but lose the merchant name
        // below.
        if (currency == OfficePaynaraCurrency.ARS && !crcValid) return null
        // A fixed amount "100.5" in THB gives "10050". "100.555" makes toBigIntegerExact throw,
        // and a zero amount fails the satang pattern; either rejects the whole payload.
        val fixed = fields["54"]?.let { raw ->
            val syntax = if (currency == OfficePaynaraCurrency.ARS) canonicalEmvAmount else emvAmount
            if (!syntax.matches(raw)) return null
            val minor = runCatching {
                BigDecimal(raw).movePointRight(currency.scale).toBigIntegerExact().toString()
            }.getOrNull() ?: return null
            minor.takeIf(satang::matches) ?: return null
        }
        // The name comes only from CRC-valid payloads. If OfficePaynaraRecipient refuses it, the
        // merchant is null and the QR is still accepted.
        val merchant = fields["59"]
            ?.takeIf { crcValid }
            ?.let { runCatching { OfficePaynaraRecipient(it, OfficePaynaraRecipientSource.QR).name }.getOrNull() }
        return OfficePaynaraQrTerms(currency, fixed, merchant)
    }

    // CRC-16 with polynomial 0x1021 and initial value 0xFFFF, as used by EMV QR payloads.
    private fun qrCrc(raw: String): Int {
        // Each byte is XORed into the high byte, then shifted eight times, XORing in the
        // polynomial whenever bit 15 was set; masking keeps the value in 16 bits.
        var result = 0xFFFF
        raw.toByteArray(Charsets.UTF_8).forEach { byte ->
            result = result xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) {
                result = (if ((result and 0x8000) != 0) ((result shl 1) xor 0x1021) else result shl 1) and 0xFFFF
            }
        }
        return result
    }

    /**
     * The QR must pass qrIsBounded and units must be a positive minor amount. The currency must
     * accept units unless the office budget pays. For ARS, the QR must parse as ARS, and any fixed
     * amount must equal units.
     */
    fun checkRequest(
        id: String,
        raw: String,
        units: String,
        currency: OfficePaynaraCurrency? = null,
        usesOfficeBudget: Boolean = false,
    ): ByteArray {
        require(qrIsBounded(raw) && satang.matches(units))
        require(currency == null || usesOfficeBudget || currency.accepts(units))
        if (currency == OfficePaynaraCurrency.ARS) {
            val declared = requireNotNull(qrTerms(raw))
            require(declared.currency == currency && (declared.fixedMinor == null || declared.fixedMinor == units))
        }
        val fields = mutableListOf<Pair<String, OValue>>(
            "schemaVersion" to ONumber("1"),
            "clientRequestId" to OString(requestId(id)),
            "qrPayload" to OString(raw),
            "amountMinorUnits" to OString(units),
        )
        // With no currency, the key is left out of the body.
        if (currency != null) fields.add("currency" to OString(currency.name))
        return OfficeJson.encode(officeObject(*fields.toTypedArray()), OfficeJson.REQUEST_LIMIT)
    }

    /**
     * The quote is the 64-hex fingerprint from a parsed quote, and the amount must be a positive
     * minor amount.
     */
    fun confirmRequest(quote: String, amount: String): ByteArray {
        require(fingerprint.matches(quote) && satang.matches(amount))
        return OfficeJson.encode(
            officeObject(
                "schemaVersion" to ONumber("1"),
                "quoteFingerprint" to OString(quote),
                "amountMinorUnits" to OString(amount),
            ),
            OfficeJson.REQUEST_LIMIT,
        )
    }

    fun parse(
        bytes: ByteArray,
        id: String,
        walletFlow: Boolean = false,
        multigeo: Boolean = false,
        expectedCurrency: OfficePaynaraCurrency? = null,
    ): OfficePaynaraTHBResult {
        val root = OfficeJson.parse(bytes) as OObject
        // Multigeo responses are only valid in the wallet flow.
        require(root["schemaVersion"] == ONumber("1") && (!multigeo || walletFlow))
        // An unknown currency name makes valueOf throw.
        val currency = OfficePaynaraCurrency.valueOf(root.string("currency"))
        require(multigeo || currency == OfficePaynaraCurrency.THB)
        require(expectedCurrency == null || currency == expectedCurrency)
        require(requestId(root.string("clientRequestId")) == id)
        val status = root.string("status")
        val paymentEnabled = root.bool("paymentEnabled")
        // Review, or a closed check in the wallet flow, carries no amounts: payment must be off
        // and the keys exactly common.
        if (status == "review_required" || (walletFlow && status in closedCheck)) {
            require(!paymentEnabled && root.fields.keys == common)
            return OfficePaynaraTHBResult(
                id,
                status,
                null,
                null,
                null,
                false,
                null,
                null,
                currency,
                null,
                null,
            )
        }
        // Multigeo payments report an estimated settlement, and only approved ones may add the
        // actual settlement and final rate.
        if (walletFlow && status in paymentStatuses) {
            val settlementKey = if (multigeo) {
                "estimatedSettlementMinorUnits"
            } else {
                "confirmedSettlementMinorUnits"
            }
            val allowed = common + setOf("checkedAmountMinorUnits", settlementKey) +
                if (multigeo) setOf("actualSettlementMinorUnits", "finalRate") else emptySet()
            val fields = root.fields.keys
            require(
                !paymentEnabled && fields.containsAll(common + setOf("checkedAmountMinorUnits", settlementKey)) &&
                    fields.all(allowed::contains),
            )
            val checked = root.string("checkedAmountMinorUnits").also { require(satang.matches(it)) }
            val settlement = root.string(settlementKey).also { require(satang.matches(it)) }
            val actual = "actualSettlementMinorUnits".takeIf { it in root.fields }?.let {
                root.string(it).also { value -> require(satang.matches(value)) }
            }
            val finalRate = "finalRate".takeIf { it in root.fields }?.let {
                decimalValue(root.string(it))
            }
            require(status == "payment_approved" || (actual == null && finalRate == null))
            return OfficePaynaraTHBResult(
                id, status, null, checked, null, false, null, settlement, currency,
                actual, finalRate,
            )
        }
        // Any other status, including payment statuses outside the wallet flow, must be checked or
        // amount_changed.
        require(status == "checked" || status == "amount_changed")
        val allowed = common + setOf("requestedAmountMinorUnits", "checkedAmountMinorUnits") +
            (if (walletFlow) setOf("quote") else emptySet()) + setOf("merchantDisplayName")
        val fields = root.fields.keys
        require(fields.containsAll(common + setOf("requestedAmountMinorUnits", "checkedAmountMinorUnits")) && fields.all(allowed::contains))
        val merchant = "merchantDisplayName".takeIf { it in root.fields }?.let {
            root.string(it).also { value ->
                val count = OfficeUnicode.scalarCount(value)
                // A display name needs 1 to 256 scalars, no surrounding whitespace and no control
                // or format characters.
                require(count in 1..256 && value == value.trim() && value.none { char -> char.isISOControl() || Character.getType(char).toByte() == Character.FORMAT })
            }
        }
        val requested = root.string("requestedAmountMinorUnits")
        val checked = root.string("checkedAmountMinorUnits")
        // The != ties the status to the amounts. With requested 1000 and checked 950, the status
        // must be amount_changed; with equal amounts, it must be checked.
        require(satang.matches(requested) && satang.matches(checked) && (requested == checked) != (status == "amount_changed"))
        val quote = ("quote".takeIf { it in root.fields })?.let { key ->
            val obj = root[key] as OObject
            val quoteKeys = setOf("fingerprint", "settlementMinorUnits", "rate", "expiresAt")
            // The quote has exactly these four keys, optionally plus reportedFee.
            require(obj.fields.keys == quoteKeys || obj.fields.keys == quoteKeys + "reportedFee")
            OfficePaynaraQuote(obj.string("fingerprint").also { require(fingerprint.matches(it)) }, obj.string("settlementMinorUnits").also { require(satang.matches(it)) }, decimalValue(obj.string("rate")), ("reportedFee".takeIf { it in obj.fields })?.let { decimalValue(obj.string(it)) }, Instant.parse(obj.string("expiresAt")))
        }
        // Because && binds tighter than ||, payment can be enabled only in the wallet flow with a
        // quote and status checked.
        require(!paymentEnabled || walletFlow && quote != null && status == "checked")
        return OfficePaynaraTHBResult(id, status, requested, checked, merchant, paymentEnabled, quote, null, currency, null, null)
    }

    /**
     * Returns the text unchanged once it fits 128 chars and the decimal pattern, so rates keep
     * their exact spelling.
     */
    private fun decimalValue(value: String): String {
        require(value.length <= 128 && decimal.matches(value))
        return value
    }

    /**
     * Reads at most 20 items, each with exactly the required keys. The optional status may only be
     * payment_not_sent and is kept as a flag.
     */
    fun parseHistory(bytes: ByteArray, multigeo: Boolean = false): List<OfficePaynaraHistoryItem> {
        val root = OfficeJson.parse(bytes) as OObject
        require(root.fields.keys == setOf("schemaVersion", "items") && root["schemaVersion"] == ONumber("1"))
        val items = root.array("items")
        require(items.size <= 20)
        return items.map { value ->
            val obj = value as OObject
            val settlementKey = if (multigeo) "estimatedSettlementMinorUnits" else "settlementMinorUnits"
            val required = setOf("clientRequestId", "amountMinorUnits", settlementKey, "confirmedAt") +
                if (multigeo) setOf("currency") else emptySet()
            val hasStatus = "status" in obj.fields
            require(obj.fields.keys == if (hasStatus) required + "status" else required)
            require(!hasStatus || obj.string("status") == "payment_not_sent")
            val amount = obj.string("amountMinorUnits"); require(satang.matches(amount))
            val settlement = obj.string(settlementKey); require(satang.matches(settlement))
            val currency = if (multigeo) OfficePaynaraCurrency.valueOf(obj.string("currency")) else OfficePaynaraCurrency.THB
            OfficePaynaraHistoryItem(requestId(obj.string("clientRequestId")), amount, settlement, Instant.parse(obj.string("confirmedAt")), hasStatus, currency)
        }.also { require(it.map(OfficePaynaraHistoryItem::requestId).toSet().size == it.size) }
    }
}
