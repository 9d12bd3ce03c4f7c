/*
 * Calls the payment-profile endpoints through an OfficeTransport and returns each decoded body
 * with clock readings taken before and after the send. Every public method funnels into call,
 * which encodes the body, takes the bearer from the lease, checks cancellation, records the start
 * time, runs finalCheck and only then sends. Transport errors, non-200 replies and undecodable
 * bodies are all rethrown as OfficeProfileFailure tagged with an operation name. Closing the
 * client closes the transport.
 */
package app.ralnotor.wallet.beta

import java.io.Closeable

/** Client for the payment-profile endpoints. */
internal class OfficeProfileApi(
    private val transport: OfficeTransport,
    private val clock: () -> Long,
) : Closeable {
    /**
     * Failures before the send, such as a cancellation, a bearer error or a finalCheck throw,
     * propagate unwrapped, because only the send and decode steps are caught.
     */
    private fun call(method: String, path: String, lease: OfficeLease, kind: String, cancel: OfficeCancellation, body: OObject? = null, finalCheck: () -> Unit = {}): OfficeProfileReceived {
        val data = body?.let { OfficeJson.encode(it, 8 * 1024) }
        val bearer = lease.bearer()
        cancel.check()
        val start = clock()
        finalCheck()
        // The query string is dropped before matching, so read's
        // "/v1/payment-profile?organizationId=…" and any unknown path both map to "profile".
        val operation = when (path.substringBefore('?')) {
            "/v1/payment-profile/supplement" -> "supplement"
            "/v1/payment-profile/customer" -> "customer"
            "/v1/payment-profile/accounts" -> "accounts"
            "/v1/payment-profile/occupations" -> "occupations"
            "/v1/payment-profile/orders" -> "history"
            else -> "profile"
        }
        val response = try {
            transport.send(method, path, bearer, data, cancel)
        } catch (_: Exception) { throw OfficeProfileFailure(0, "network_failure", operation) }
        val sent = clock()
        if (response.status != 200) {
            // A missing or unparsable error code falls back to "integration_unavailable".
            val code = runCatching { OfficeProfileProtocol.decode(response.body, "Error").string("code") }
                .getOrDefault("integration_unavailable")
            throw OfficeProfileFailure(response.status, code, operation)
        }
        return try {
            // A clock that went backwards fails here and is reported as an invalid 200 response.
            require(sent >= start)
            OfficeProfileReceived(
                if (kind == "Occupations") OfficeProfileProtocol.occupations(response.body) else OfficeProfileProtocol.decode(response.body, kind),
                start,
                sent,
            )
        } catch (_: Exception) {
            throw OfficeProfileFailure(200, "invalid_response", operation)
        }
    }

    /**
     * Both ids pass through OfficeDiditProtocol.uuid before they are placed in the query.
     */
    private fun query(account: OObject): String = "?organizationId=${OfficeDiditProtocol.uuid(account.string("organizationId"))}&accountId=${OfficeDiditProtocol.uuid(account.string("accountId"))}"
    fun accounts(lease: OfficeLease, cancel: OfficeCancellation): OfficeProfileReceived = call("GET", "/v1/payment-profile/accounts", lease, "Accounts", cancel)
    fun read(lease: OfficeLease, account: OObject, cancel: OfficeCancellation): OfficeProfileReceived = call("GET", "/v1/payment-profile${query(account)}", lease, "Profile", cancel)
    /**
     * Only the organization id is sent here, not the account id.
     */
    fun history(lease: OfficeLease, account: OObject, cancel: OfficeCancellation): OfficeProfileReceived = call(
        "GET", "/v1/payment-profile/orders?organizationId=${OfficeDiditProtocol.uuid(account.string("organizationId"))}", lease, "History", cancel,
    )
    fun occupations(lease: OfficeLease, account: OObject, cancel: OfficeCancellation): OfficeProfileReceived =
        call("GET", "/v1/payment-profile/occupations${query(account)}", lease, "Occupations", cancel)
    fun save(lease: OfficeLease, body: OObject, cancel: OfficeCancellation, finalCheck: () -> Unit): OfficeProfileReceived = call("PUT", "/v1/payment-profile/supplement", lease, "Profile", cancel, body, finalCheck)
    fun register(lease: OfficeLease, body: OObject, cancel: OfficeCancellation, finalCheck: () -> Unit): OfficeProfileReceived = call("POST", "/v1/payment-profile/customer", lease, "Profile", cancel, body, finalCheck)
    override fun close() = transport.close()
}
