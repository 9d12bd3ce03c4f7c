package app.ralnotor.wallet.beta

import java.io.Closeable
import java.security.SecureRandom

/**
 * Paynara wallet payments under the office session. Every call goes below the wallet prefix the
 * transport enforces and carries a device proof signed by the installation key:
 * GET/POST device, POST device/remove, POST checks, GET checks/{id}, POST checks/{id}/confirm,
 * POST checks/{id}/abandon, GET history. Only 200 succeeds; any other status throws
 * OfficePaynaraTHBFailure with the code of a {schemaVersion, code} body when one can be read.
 */
internal class OfficePaynaraTHBApi(
    private val transport: OfficePaynaraWalletTransport,
    private val sandbox: Boolean,
    contractVerified: Boolean,
    @Suppress("unused") private val obfuscationKey: String?,
) : Closeable {
    private val key = OfficePaynaraInstallationKey()
    private val random = SecureRandom()

    /**
     * Payment (confirm, abandon, history) needs a verified contract; a production lease stays in
     * check-only mode while OFFICE_PAYNARA_THB_PRODUCTION_CHECK is set.
     */
    val walletFlow: Boolean = BuildConfig.OFFICE_PAYNARA_THB_WALLET_FLOW && contractVerified &&
        (sandbox || !BuildConfig.OFFICE_PAYNARA_THB_PRODUCTION_CHECK)

    /**
     * The wallet flow pays in every currency of OfficePaynaraCurrency; the check-only flow in THB.
     */
    private val multigeo: Boolean get() = walletFlow

    /**
     * Only device-key sessions of this build's environment hold a Paynara wallet.
     */
    fun available(lease: OfficeLease): Boolean =
        BuildConfig.OFFICE_PAYNARA_THB_CHECK_ENABLED && lease.deviceKey &&
            lease.identity.environment == (if (sandbox) "sandbox" else "production")

    fun deviceStatus(lease: OfficeLease, cancel: OfficeCancellation): OfficePaynaraDeviceStatus =
        device(send(lease, "GET", "/device", null, cancel))

    fun enrollDevice(lease: OfficeLease, cancel: OfficeCancellation): OfficePaynaraDeviceStatus {
        val body = officeObject(
            "schemaVersion" to ONumber("1"),
            "publicKey" to OString(OfficePaynaraInstallationKey.base64(key.ensureKey())),
            "label" to OString(OfficePaynaraInstallationKey.label()),
        )
        return device(send(lease, "POST", "/device", OfficeJson.encode(body, OfficeJson.REQUEST_LIMIT), cancel))
    }

    fun deregisterDevice(lease: OfficeLease, cancel: OfficeCancellation): OfficePaynaraDeviceStatus =
        device(send(lease, "POST", "/device/remove", version(), cancel))

    fun check(
        lease: OfficeLease,
        requestId: String,
        qr: String,
        amountMinor: String,
        currency: OfficePaynaraCurrency,
        cancel: OfficeCancellation,
        usesOfficeBudget: Boolean,
    ): OfficePaynaraTHBResult {
        val body = OfficePaynaraTHBProtocol.checkRequest(requestId, qr, amountMinor, currency, usesOfficeBudget)
        return OfficePaynaraTHBProtocol.parse(send(lease, "POST", "/checks", body, cancel), requestId, walletFlow, multigeo, currency)
    }

    fun read(lease: OfficeLease, requestId: String, cancel: OfficeCancellation): OfficePaynaraTHBResult =
        OfficePaynaraTHBProtocol.parse(
            send(lease, "GET", "/checks/${OfficePaynaraTHBProtocol.requestId(requestId)}", null, cancel),
            requestId, walletFlow, multigeo,
        )

    /**
     * beforeSend runs after the body and proof are ready, just before the request leaves; a throw
     * there sends nothing.
     */
    fun confirm(
        lease: OfficeLease,
        requestId: String,
        quoteFingerprint: String,
        amountMinor: String,
        currency: OfficePaynaraCurrency,
        cancel: OfficeCancellation,
        beforeSend: () -> Unit,
    ): OfficePaynaraTHBResult {
        check(walletFlow)
        val body = OfficePaynaraTHBProtocol.confirmRequest(quoteFingerprint, amountMinor)
        val path = "/checks/${OfficePaynaraTHBProtocol.requestId(requestId)}/confirm"
        return OfficePaynaraTHBProtocol.parse(send(lease, "POST", path, body, cancel, beforeSend), requestId, walletFlow, multigeo, currency)
    }

    fun abandon(lease: OfficeLease, requestId: String, cancel: OfficeCancellation): OfficePaynaraTHBResult {
        val path = "/checks/${OfficePaynaraTHBProtocol.requestId(requestId)}/abandon"
        return OfficePaynaraTHBProtocol.parse(send(lease, "POST", path, version(), cancel), requestId, walletFlow, multigeo)
    }

    fun history(lease: OfficeLease, cancel: OfficeCancellation): List<OfficePaynaraHistoryItem> =
        OfficePaynaraTHBProtocol.parseHistory(send(lease, "GET", "/history", null, cancel), multigeo)

    override fun close() = transport.close()

    private fun version() = OfficeJson.encode(officeObject("schemaVersion" to ONumber("1")), OfficeJson.REQUEST_LIMIT)

    private fun send(
        lease: OfficeLease,
        method: String,
        suffix: String,
        body: ByteArray?,
        cancel: OfficeCancellation,
        beforeSend: () -> Unit = {},
    ): ByteArray {
        val path = "/v1/payment-orders/paynara-thb-production-wallet$suffix"
        // A GET is safe to repeat and carries no nonce; a POST gets a fresh one.
        val nonce = if (body == null) "-" else ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val proof = key.proof(lease, method, path, body, nonce)
        beforeSend()
        val response = transport.sendWithPaynaraWallet(method, path, lease.bearer(), body, cancel, proof)
        if (response.status != 200) {
            val code = runCatching { (OfficeJson.parse(response.body) as OObject).string("code") }.getOrNull()
            throw OfficePaynaraTHBFailure(response.status, code)
        }
        return response.body
    }

    private fun device(bytes: ByteArray): OfficePaynaraDeviceStatus {
        val root = OfficeJson.parse(bytes) as OObject
        require(
            root["schemaVersion"] == ONumber("1") &&
                root.fields.keys == setOf("schemaVersion", "status", "fingerprint", "perPaymentMinorUnits", "remainingMinorUnits", "usesOfficeBudget"),
        )
        val status = root.string("status").also { require(it in setOf("unregistered", "pending", "revoked", "approved")) }
        val fingerprint = root.nullableString("fingerprint")?.also { require(OfficeDeviceHeaders.HEX.matches(it)) }
        val minor = Regex("0|[1-9][0-9]{0,77}")
        val perPayment = root.nullableString("perPaymentMinorUnits")?.also { require(minor.matches(it)) }
        val remaining = root.nullableString("remainingMinorUnits")?.also { require(minor.matches(it)) }
        return OfficePaynaraDeviceStatus(status, fingerprint, perPayment, remaining, root.bool("usesOfficeBudget"))
    }
}
