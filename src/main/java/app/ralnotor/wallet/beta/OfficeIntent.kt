/*
 * Holds one resolve, quote or refresh request together with its chosen route, request body and
 * fingerprint. The init block rejects any combination of family, kind, keys and baseline that does
 * not fit together. updated is the only way to change snapshot, orderId or attempted: it builds a
 * new instance with version raised by one, so init runs again on each change. The companion
 * supplies random keys and SHA-256 hex fingerprints.
 */
package app.ralnotor.wallet.beta

import java.security.MessageDigest
import java.util.UUID

internal class OfficeIntent(val localId: String, val subject: String, val environment: String,
    val organization: String, val family: String, val kind: String, val rootKey: String,
    val requestKey: String, val parentResolution: String?, val choice: OObject,
    val request: OObject, val fingerprint: String, val orderId: String? = null,
    val snapshot: OObject? = null, val attempted: Boolean = false, val version: Long = 0,
    val baseline: OObject? = null) {
    init {
        // The resolve family pairs only with kind resolve, and the quote family with quote or
        // refresh. The fingerprint must be 64 lowercase hex characters, the form that
        // fingerprint() produces.
        require(family in setOf("resolve", "quote") && kind in setOf("resolve", "quote", "refresh") &&
            (family == "resolve") == (kind == "resolve") && version >= 0 &&
            fingerprint.matches(Regex("[0-9a-f]{64}")))
        listOf(localId, subject, environment, organization, rootKey, requestKey)
            .forEach { orderToken(it) }
        // The choice must belong to this intent's subject, organization and environment, and the
        // request must not contain a rawPayload key.
        require(choice.obj("spender").string("subjectId") == subject &&
            choice.obj("spender").string("organizationRef") == organization &&
            choice.obj("provider").string("environment") == environment &&
            !request.fields.containsKey("rawPayload"))
        // A refresh must carry an order baseline whose clientRequestId is rootKey and whose id
        // equals orderId; other kinds use one key for root and request and carry no baseline.
        if (kind != "refresh") require(rootKey == requestKey && baseline == null)
        else require(baseline != null && baseline.string("kind") == "order" &&
            baseline.obj("order").string("clientRequestId") == rootKey &&
            baseline.obj("order").string("id") == orderId)
        if (kind != "resolve") require(parentResolution != null)
    }

    /**
     * Because init runs again, moving a refresh's orderId away from the baseline's order id
     * throws; a version at Long.MAX_VALUE throws ArithmeticException.
     */
    fun updated(
        snapshot: OObject? = this.snapshot,
        orderId: String? = this.orderId,
        attempted: Boolean = this.attempted
    ) =
        OfficeIntent(localId, subject, environment, organization, family, kind, rootKey,
            requestKey, parentResolution, choice, request, fingerprint, orderId, snapshot,
            attempted, Math.addExact(version, 1), baseline)

    /**
     * Prints only kind and version.
     */
    override fun toString() = "OfficeIntent(kind=$kind,version=$version)"

    companion object {
        fun key() = UUID.randomUUID().toString()

        fun fingerprint(body: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(body)
                .joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
