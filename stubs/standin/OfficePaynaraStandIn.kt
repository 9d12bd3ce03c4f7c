// Stand-in for the Office API: the Paynara wallet under /v1/payment-orders/paynara-thb-production-wallet,
// the prefix OfficeHttps.sendWithPaynaraWallet enforces. The code names no sub-paths, so these are the
// stand-in's, and OfficePaynaraTHBApi is written to the same (P = the prefix above; bodies and replies
// are those of OfficePaynaraTHBProtocol; every success answers 200):
//   GET  P/device                 device status
//   POST P/device                 enrol this installation key: {schemaVersion:1, publicKey, label}
//   POST P/device/remove          deregister the device: {schemaVersion:1}
//   POST P/checks                 check (OfficePaynaraTHBProtocol.checkRequest)
//   GET  P/checks/{requestId}     read a check or payment
//   POST P/checks/{requestId}/confirm   confirm (OfficePaynaraTHBProtocol.confirmRequest)
//   POST P/checks/{requestId}/abandon   abandon: {schemaVersion:1}
//   GET  P/history                history
// Device status reply: {schemaVersion:1, status (unregistered|pending|approved|revoked), fingerprint,
// perPaymentMinorUnits, remainingMinorUnits (THB satang strings, or null), usesOfficeBudget}.
// Failures: {schemaVersion:1, code} with 403 device_access_denied, 404 check_not_found,
// 409 check_identity_conflict | payment_disabled | payment_limit | payment_sent, 422 check_input_not_supported,
// 400 invalid_request, 401 without a valid session.
// Device proofs (X-Office-Device* headers, OfficePaynaraInstallationKey.proof over the path above, nonce
// "-" or 64 hex used once) are required for everything but GET P/device, where they are optional.
// "X-RalnoTor-Paynara-Wallet-Version: 2" selects the wallet flow with multi-currency replies (quotes,
// estimatedSettlementMinorUnits, history items with currency); without it replies are check-only THB.
// A newly enrolled device is pending; the office has approved it by the next device status read.
package standin

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import standin.OfficeStandIn.Companion.sha256hex
import standin.OfficeStandIn.Companion.unb64

internal class OfficePaynaraStandIn(private val office: OfficeStandIn) : OfficeFamily {
    private class Device(val fingerprint: String, val key: PublicKey, var status: String = "pending")

    private class Check(
        val id: String, val request: String, val currency: Currency, val requested: String, val checked: String,
        val merchant: String?, val settlement: String, val rate: String, val fingerprint: String?, val expiresAt: Instant?,
    ) {
        var status = if (requested == checked) "checked" else "amount_changed"
        var confirmedAt: Instant? = null
    }

    /** Currencies a wallet QR may carry: ISO numeric code, country, scale, THB per unit. */
    private enum class Currency(val code: String, val country: String, val scale: Int, val rate: String) {
        THB("764", "TH", 2, "1"), VND("704", "VN", 0, "0.0013"), IDR("360", "ID", 0, "0.0021"),
        BRL("986", "BR", 2, "6.25"), ARS("032", "AR", 2, "0.035"),
    }

    private class Wallet {
        val devices = HashMap<String, Device>()
        val checks = LinkedHashMap<String, Check>()
        var remaining: BigInteger = BigInteger.valueOf(5_000_000)
    }

    private val wallets = HashMap<String, Wallet>()
    private val nonces = HashSet<String>()

    override fun error(status: Int, code: String) = OfficeReply(status, mapOf("schemaVersion" to 1, "code" to code))

    override fun serve(call: OfficeCall): OfficeReply {
        val session = office.session(call)
        val wallet = wallets.getOrPut(session.subject) { Wallet() }
        val walletFlow = call.header("X-RalnoTor-Paynara-Wallet-Version") == "2"
        val route = call.path.removePrefix(PREFIX)
        val now = office.now()
        if (route == "/device") {
            if (call.method == "GET") {
                val device = call.header("X-Office-Device")?.let(wallet.devices::get)?.also { proof(call, session, it.key) }
                // The office approves a pending device by the time its status is read again.
                if (device?.status == "pending") device.status = "approved"
                return status(call, wallet, device)
            }
            val body = call.json.exactly("schemaVersion", "publicKey", "label")
            require(body["schemaVersion"] == BigDecimal.ONE && body.str("label").isNotBlank())
            val der = unb64(body.str("publicKey"))
            val device = Device(OfficeStandIn.hex(OfficeStandIn.sha256(der)), KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)))
            if (call.header("X-Office-Device") != device.fingerprint) throw OfficeRefusal(403, "device_access_denied")
            proof(call, session, device.key)
            if (wallet.devices[device.fingerprint]?.status != "approved") wallet.devices[device.fingerprint] = device
            return status(call, wallet, wallet.devices[device.fingerprint])
        }
        val device = call.header("X-Office-Device")?.let(wallet.devices::get)
        if (device == null) throw OfficeRefusal(403, "device_access_denied")
        proof(call, session, device.key)
        if (route == "/device/remove") {
            require(call.json.exactly("schemaVersion")["schemaVersion"] == BigDecimal.ONE)
            wallet.devices.remove(device.fingerprint)
            return status(call, wallet, null)
        }
        if (device.status != "approved" && walletFlow) throw OfficeRefusal(403, "device_access_denied")
        if (route == "/history" && call.method == "GET") {
            val items = wallet.checks.values.filter { it.confirmedAt != null }.sortedByDescending { it.confirmedAt }.take(20).map {
                mapOf("clientRequestId" to it.id, "amountMinorUnits" to it.checked) +
                    (if (walletFlow) mapOf("estimatedSettlementMinorUnits" to it.settlement, "currency" to it.currency.name) else mapOf("settlementMinorUnits" to it.settlement)) +
                    ("confirmedAt" to it.confirmedAt.toString())
            }
            return OfficeReply(200, mapOf("schemaVersion" to 1, "items" to items))
        }
        if (route == "/checks" && call.method == "POST") return OfficeReply(200, reply(check(call, wallet, walletFlow, now), wallet, walletFlow, now))
        val parts = route.removePrefix("/checks/").split('/')
        val check = wallet.checks[parts[0]]?.takeIf { route.startsWith("/checks/") } ?: throw OfficeRefusal(404, "check_not_found")
        if (check.status == REFUSED && !(parts.size == 2 && parts[1] == "abandon")) throw OfficeRefusal(422, "check_input_not_supported")
        when {
            parts.size == 1 && call.method == "GET" -> {
                // A payment in flight is approved by the time it is read again.
                val reply = reply(check, wallet, walletFlow, now)
                if (check.status == "payment_pending") check.status = "payment_approved"
                return OfficeReply(200, reply)
            }
            parts.size == 2 && parts[1] == "confirm" && call.method == "POST" -> {
                val body = call.json.exactly("schemaVersion", "quoteFingerprint", "amountMinorUnits")
                require(body["schemaVersion"] == BigDecimal.ONE)
                if (check.confirmedAt == null) {
                    if (!walletFlow || !enabled(check, wallet, now) || body["quoteFingerprint"] != check.fingerprint || body["amountMinorUnits"] != check.checked) {
                        throw OfficeRefusal(409, "payment_disabled")
                    }
                    check.status = "payment_pending"
                    check.confirmedAt = now
                    wallet.remaining -= BigInteger(check.settlement)
                } else if (body["quoteFingerprint"] != check.fingerprint) throw OfficeRefusal(409, "payment_sent")
            }
            parts.size == 2 && parts[1] == "abandon" && call.method == "POST" -> {
                require(call.json.exactly("schemaVersion")["schemaVersion"] == BigDecimal.ONE)
                if (check.confirmedAt != null) throw OfficeRefusal(409, "payment_sent")
                check.status = "check_abandoned"
            }
            else -> throw OfficeRefusal(404, "check_not_found")
        }
        return OfficeReply(200, reply(check, wallet, walletFlow, now))
    }

    private fun status(call: OfficeCall, wallet: Wallet, device: Device?): OfficeReply = OfficeReply(
        200,
        mapOf(
            "schemaVersion" to 1,
            "status" to (device?.status ?: "unregistered"),
            "fingerprint" to device?.fingerprint,
            "perPaymentMinorUnits" to device?.let { PER_PAYMENT.toString() },
            "remainingMinorUnits" to device?.let { wallet.remaining.toString() },
            "usesOfficeBudget" to (device != null && call.header("X-RalnoTor-Paynara-Office-Budget") == "1"),
        ),
    )

    /** Verifies the device proof headers against this key; any fault denies device access. */
    private fun proof(call: OfficeCall, session: OfficeSession, key: PublicKey) {
        val fingerprint = call.header("X-Office-Device")
        val time = call.header("X-Office-Device-Time")
        val nonce = call.header("X-Office-Device-Nonce")
        val signature = call.header("X-Office-Device-Signature")
        val fresh = time?.toLongOrNull()?.let { Math.abs(it - office.now().epochSecond) <= 300 } == true
        val once = nonce == "-" || (nonce != null && Regex("[0-9a-f]{64}").matches(nonce) && nonces.add(nonce))
        val message = listOf(
            "ralnotor-paynara-device-v1", SCOPE, session.subject, fingerprint, sha256hex(call.bearer().orEmpty()),
            call.method, call.path, OfficeStandIn.hex(OfficeStandIn.sha256(call.body)), time, nonce,
        ).joinToString("\n").toByteArray()
        val verified = fresh && once && signature != null && runCatching {
            Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(message); verify(unb64(signature)) }
        }.getOrDefault(false)
        if (!verified) throw OfficeRefusal(403, "device_access_denied")
    }

    private fun check(call: OfficeCall, wallet: Wallet, walletFlow: Boolean, now: Instant): Check {
        val body = call.json
        require(body.keys - "currency" == setOf("schemaVersion", "clientRequestId", "qrPayload", "amountMinorUnits") && body["schemaVersion"] == BigDecimal.ONE)
        val id = body.str("clientRequestId").also { require(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}").matches(it)) }
        val requested = body.str("amountMinorUnits").also { require(Regex("[1-9][0-9]{0,77}").matches(it)) }
        val canonical = OfficeStandInJson.write(body - "schemaVersion")
        // A refused check stays known under its id (answered with the same refusal), so that it can be abandoned.
        wallet.checks[id]?.let {
            if (it.request != canonical) throw OfficeRefusal(409, "check_identity_conflict")
            if (it.status == REFUSED) throw OfficeRefusal(422, "check_input_not_supported")
            return it
        }
        fun refuse(): Nothing {
            val asked = Currency.valueOf(body.strOrNull("currency") ?: "THB")
            wallet.checks[id] = Check(id, canonical, asked, requested, requested, null, "0", "0", null, null).apply { status = REFUSED }
            throw OfficeRefusal(422, "check_input_not_supported")
        }
        val code = OfficeEmv.read(body.str("qrPayload"))
        val currency = Currency.entries.firstOrNull { code != null && it.code == code.currency && it.country == code.country }
        if (code == null || currency == null || currency.name != (body.strOrNull("currency") ?: "THB")) refuse()
        val checked = runCatching { code.amountMinor(currency.scale) }.getOrElse { refuse() } ?: requested
        val settlement = BigDecimal(checked).movePointLeft(currency.scale).multiply(BigDecimal(currency.rate)).movePointRight(2)
            .setScale(0, RoundingMode.CEILING).max(BigDecimal.ONE).toBigInteger().toString()
        val merchant = code.merchantName?.take(256)?.trim()?.takeIf { name -> name.none { it.isISOControl() } }
            ?: code.accountTail?.takeIf { currency == Currency.VND }?.let { "VietQR ••••$it" }
        val expiresAt = now.plusSeconds(120).truncatedTo(ChronoUnit.SECONDS).takeIf { walletFlow }
        val fingerprint = expiresAt?.let { sha256hex("paynara-quote:$id:$checked:${currency.name}:$settlement:${currency.rate}:$it") }
        return Check(id, canonical, currency, requested, checked, merchant, settlement, currency.rate, fingerprint, expiresAt).also { wallet.checks[id] = it }
    }

    private fun enabled(check: Check, wallet: Wallet, now: Instant): Boolean {
        val settlement = BigInteger(check.settlement)
        return check.status == "checked" && check.expiresAt != null && check.expiresAt > now && settlement <= PER_PAYMENT && settlement <= wallet.remaining
    }

    private fun reply(check: Check, wallet: Wallet, walletFlow: Boolean, now: Instant): Map<String, Any?> {
        if (walletFlow && check.status in setOf("checked", "amount_changed") && check.expiresAt?.let { it <= now } == true) check.status = "check_expired"
        val common = mapOf("schemaVersion" to 1, "clientRequestId" to check.id, "status" to check.status, "currency" to check.currency.name)
        return when (check.status) {
            "checked", "amount_changed" -> common + mapOf(
                "paymentEnabled" to (walletFlow && enabled(check, wallet, now)),
                "requestedAmountMinorUnits" to check.requested,
                "checkedAmountMinorUnits" to check.checked,
            ) + (check.merchant?.let { mapOf("merchantDisplayName" to it) } ?: emptyMap()) + (
                if (walletFlow) {
                    mapOf("quote" to mapOf("fingerprint" to check.fingerprint, "settlementMinorUnits" to check.settlement, "rate" to check.rate, "expiresAt" to check.expiresAt.toString()))
                } else emptyMap()
                )
            "payment_pending", "payment_approved" -> common + mapOf(
                "paymentEnabled" to false,
                "checkedAmountMinorUnits" to check.checked,
                (if (walletFlow) "estimatedSettlementMinorUnits" else "confirmedSettlementMinorUnits") to check.settlement,
            ) + (if (walletFlow && check.status == "payment_approved") mapOf("actualSettlementMinorUnits" to check.settlement, "finalRate" to check.rate) else emptyMap())
            else -> common + ("paymentEnabled" to false)
        }
    }

    companion object {
        const val PREFIX = "/v1/payment-orders/paynara-thb-production-wallet"
        /** The scope every device proof signs (OfficePaynaraInstallationKey.SCOPE). */
        private const val SCOPE = "paynara/thb/production/YOUR_SCOPE_ID_1/YOUR_SCOPE_ID_2/YOUR_SCOPE_ID_3/ralnotor_thb_test_01"
        private val PER_PAYMENT: BigInteger = BigInteger.valueOf(1_000_000)
        /** The stand-in's own mark for a check it refused; never sent. */
        private const val REFUSED = "refused"
    }
}
