/*
 * Sends payment-order requests under /v1/payment-orders through the transport and turns unexpected
 * statuses into OfficeApiFailure. call uses GET when no request body is given and POST otherwise.
 * accept first checks that the saved intent matches the lease identity, then fetches the bearer,
 * checks cancellation and runs authorize, and only then posts. Both return the decoded body paired
 * with the response's retry-after delay.
 */
package app.ralnotor.wallet.beta

import java.io.Closeable
import java.net.URLEncoder
import java.time.Instant

internal class OfficeApi(private val transport: OfficeTransport) : Closeable {
    fun call(
        path: String, bearer: String, definition: String, cancellation: OfficeCancellation,
        request: OObject? = null, requestDefinition: String? = null,
        onSuccessfulGet: (() -> Unit)? = null,
    ): Pair<OObject, Long?> {
        // A success callback and a request body cannot be given together, so onSuccessfulGet only
        // applies to GET calls.
        require(onSuccessfulGet == null || request == null)
        // A request needs its requestDefinition; requireNotNull throws before anything is sent if
        // it is missing.
        val body = request?.let { OfficeProtocol.encode(it, requireNotNull(requestDefinition)) }
        val response = transport.send(
            if (body == null) "GET" else "POST", "/v1/payment-orders$path", bearer,
            body, cancellation,
        )
        if (response.status !in setOf(200, 201, 202)) {
            // The body is decoded as Error when possible; a decode failure leaves error null but
            // still reports the status.
            val error = runCatching { OfficeProtocol.decode(response.body, "Error") }.getOrNull()
            throw OfficeApiFailure(response.status, error, response.retryAfterMs)
        }
        // The callback runs only after the status check passes and before the body is decoded.
        onSuccessfulGet?.invoke()
        return OfficeProtocol.decode(response.body, definition) to response.retryAfterMs
    }
    fun accept(
        lease: OfficeLease, saved: OfficeAcceptIntent, cancellation: OfficeCancellation,
        authorize: () -> Instant?,
    ): Pair<OObject, Long?> {
        // The saved intent must be attempted and match the lease's session epoch, subject and
        // environment, or IllegalArgumentException is thrown.
        require(saved.attempted && saved.attempt.sessionEpoch == lease.identity.sessionEpoch &&
            saved.subject == lease.identity.subjectId &&
            saved.environment == lease.identity.environment)
        val body = OfficeProtocol.encodeAccept(saved.request)
        val bearer = lease.bearer()
        cancellation.check()
        authorize()
        val response = transport.send(
            "POST", "/v1/payment-orders/${escape(saved.orderId)}/accept",
            bearer, body, cancellation,
        )
        // Unlike call, accept treats 201 as a failure.
        if (response.status !in setOf(200, 202)) {
            val error = runCatching { OfficeProtocol.decode(response.body, "Error") }.getOrNull()
            throw OfficeApiFailure(response.status, error, response.retryAfterMs)
        }
        return OfficeProtocol.decode(response.body, "OrderRecoveryResult") to response.retryAfterMs
    }
    override fun close() = transport.close()

    companion object {
        // URLEncoder turns spaces into "+", so they are rewritten as "%20"; a literal "+" was
        // already encoded as "%2B". For example, "a b+c" becomes "a%20b%2Bc".
        fun escape(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        fun recovery(org: String, key: String) =
            "?organizationId=${escape(org)}&clientRequestId=${escape(key)}"
    }
}
