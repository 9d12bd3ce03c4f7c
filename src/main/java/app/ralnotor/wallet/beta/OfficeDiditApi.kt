/*
 * Makes authenticated calls to the identity verification endpoints through OfficeTransport and
 * times each call with the injected monotonic clock. Each public method builds its path and goes
 * through the private send. It then wraps the parsed body and the start and completion times in
 * OfficeDiditReceived.
 */
package app.ralnotor.wallet.beta

import java.io.Closeable

internal class OfficeDiditApi(
    private val transport: OfficeTransport,
    private val monotonic: () -> Long
) : Closeable {
    private fun send(
        method: String,
        path: String,
        lease: OfficeLease,
        cancel: OfficeCancellation,
        body: ByteArray? = null,
        finalCheck: () -> Unit = {}
    ): Triple<ByteArray, Long, Long> {
        val bearer = lease.bearer()
        // The bearer must be 1 to 2048 characters long, and each character must be printable ASCII
        // other than space, before it goes into a request.
        require(bearer.length in 1..2048 && bearer.all { it in '!'..'~' })
        // Cancellation is checked and the start time is taken before finalCheck runs, so a
        // finalCheck that throws stops the call before anything is sent.
        cancel.check(); val started = monotonic(); finalCheck()
        val response = transport.send(method, path, bearer, body, cancel)
        val completed = monotonic()
        // A 401 is thrown before the clock check and without parsing the body.
        if (response.status == 401) throw OfficeDiditFailure(401)
        // Completion must not come before the start, and subtractExact throws on overflow instead
        // of wrapping.
        require(Math.subtractExact(completed, started) >= 0)
        // GET must answer 200 and any other method 202, so a POST answered with 200 still fails.
        val expected = if (method == "GET") 200 else 202
        if (response.status != expected) {
            // The error body is parsed only for its checks; any result or exception is discarded
            // and the status is thrown.
            runCatching { OfficeDiditProtocol.error(response.body, response.status) }
            throw OfficeDiditFailure(response.status)
        }
        require(response.body.size <= OfficeJson.RESPONSE_LIMIT)
        return Triple(response.body, started, completed)
    }

    fun discover(lease: OfficeLease, cancel: OfficeCancellation): OfficeDiditReceived<OfficeDiditDiscovery> {
        val (body, started, received) = send("GET", "/v1/kyc/didit/context", lease, cancel)
        return OfficeDiditReceived(OfficeDiditProtocol.discovery(body), started, received, true)
    }

    fun read(
        lease: OfficeLease,
        owner: OfficeDiditOwner,
        request: String,
        cancel: OfficeCancellation
    ): OfficeDiditReceived<OfficeDiditResult> {
        val session = OfficeDiditProtocol.uuid(request)
        val organization = OfficeDiditProtocol.uuid(owner.organization)
        val (body, started, received) = send(
            "GET",
            "/v1/kyc/didit/sessions/$session?organizationId=$organization",
            lease,
            cancel
        )
        return OfficeDiditReceived(OfficeDiditProtocol.result(body), started, received, true)
    }

    fun start(
        lease: OfficeLease,
        owner: OfficeDiditOwner,
        configuration: String,
        request: String,
        cancel: OfficeCancellation,
        finalCheck: () -> Unit = {}
    ): OfficeDiditReceived<OfficeDiditResult> {
        val (body, started, received) = send(
            "POST",
            "/v1/kyc/didit/sessions",
            lease,
            cancel,
            OfficeDiditProtocol.start(owner, configuration, request),
            finalCheck
        )
        return OfficeDiditReceived(OfficeDiditProtocol.result(body), started, received, false)
    }

    override fun close() = transport.close()
}
