/*
 * Sends one HTTPS request per call by writing HTTP/1.1 by hand over a raw socket wrapped in TLS,
 * then parses the reply into an OfficeHttpResponse. sendRequest checks the method, path, body and
 * bearer, resolves the host on a one-thread lookup pool, connects, handshakes, writes the request
 * and hands the stream to readResponse. A single deadline measured from the start of each call
 * bounds the lookup, connect, handshake and reads, and a scheduled task or the cancellation
 * callback closes the socket to stop blocked I/O. After close, each send fails at its first check.
 */
package app.ralnotor.wallet.beta

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * The origin must be an https URL with a host, no user info, query or fragment, and one of a few
 * allowed paths; that path becomes a prefix on every request path.
 */
internal class OfficeHttps(
    origin: String,
    private val tls: SSLContext = SSLContext.getDefault(),
    private val deadlineMs: Long = 20_000,
) : OfficePaynaraWalletTransport {
    private val endpoint = URI(origin)
    /**
     * With one worker, a queue of one and AbortPolicy, at most one lookup runs and one waits, and
     * a third submit throws RejectedExecutionException instead of queueing. InetAddress.getByName
     * has no timeout of its own, so running it here lets the caller stop waiting when the deadline
     * passes.
     */
    private val dns = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(1),
        { task -> Thread(task, "office-dns").apply { isDaemon = true } }, ThreadPoolExecutor.AbortPolicy(),
    )
    /**
     * Both executors use daemon threads, so neither keeps the JVM alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { task -> Thread(task, "office-deadline").apply { isDaemon = true } }
    private val closed = AtomicBoolean()
    init {
        require(
            endpoint.scheme == "https" &&
                endpoint.host != null &&
                endpoint.rawUserInfo == null &&
                endpoint.rawQuery == null &&
                endpoint.rawFragment == null &&
                (endpoint.rawPath in setOf("", "/", "/api", "/api/", "/office-api", "/office-api/")),
        )
        // A port of -1 means the URI has none, and 443 is used later.
        require(endpoint.port == -1 || endpoint.port in 1..65_535)
        require(deadlineMs in 100..60_000)
    }

    override fun close() {
        closed.set(true)
        // shutdownNow interrupts a running lookup and drops pending deadline tasks, so later
        // submits to either executor are rejected.
        dns.shutdownNow(); timer.shutdownNow()
    }
    override fun send(method: String, path: String, bearer: String?, body: ByteArray?, cancellation: OfficeCancellation) =
        sendRequest(method, path, bearer, body, cancellation, null)

    override fun sendWithPaynaraWallet(
        method: String,
        path: String,
        bearer: String,
        body: ByteArray?,
        cancellation: OfficeCancellation,
        proof: OfficeDeviceHeaders?,
    ): OfficeHttpResponse {
        // Only the wallet order path and its sub-paths get the extra wallet headers.
        require(path == "/v1/payment-orders/paynara-thb-production-wallet" || path.startsWith("/v1/payment-orders/paynara-thb-production-wallet/"))
        return sendRequest(method, path, bearer, body, cancellation, proof, paynara = true)
    }

    private fun sendRequest(
        method: String,
        path: String,
        bearer: String?,
        body: ByteArray?,
        cancellation: OfficeCancellation,
        proof: OfficeDeviceHeaders?,
        paynara: Boolean = false,
    ): OfficeHttpResponse {
        check(!closed.get()); cancellation.check()
        require(method in setOf("GET", "POST", "PUT"))
        // PUT is accepted for one path only.
        require(method != "PUT" || path == "/v1/payment-profile/supplement")
        // The path goes straight into the request line, so 33..126 excludes spaces, CR and LF,
        // which would split the line.
        require(
            path.startsWith("/") &&
                path.length <= 4096 &&
                path.all { it.code in 33..126 } &&
                '#' !in path &&
                ".." !in path,
        )
        // A body must be present for POST and PUT and absent for GET.
        require((method == "POST" || method == "PUT") == (body != null))
        // The four finish endpoints accept up to 1 MiB, and every other request uses
        // OfficeJson.REQUEST_LIMIT.
        val maxBody = if (method == "POST" && path in setOf("/v1/auth/office/registration/finish", "/v1/auth/office/passkey/login/finish", "/v1/auth/office/recovery/finish", "/v1/auth/office/device-enrollment/finish")) 1_048_576 else OfficeJson.REQUEST_LIMIT
        require(body == null || body.size <= maxBody)
        // ASCII letters, digits and "-._~+/=" keep the Authorization header on a single line.
        require(bearer == null || (bearer.length in 1..8192 && bearer.all { it.isLetterOrDigit() && it.code < 128 || it in "-._~+/=" }))
        // start anchors the one deadline, and each remaining(start) call returns what is left of
        // it.
        val start = System.nanoTime()
        val lookup = dns.submit(Callable { InetAddress.getByName(endpoint.host) })
        val address: InetAddress = try {
            // On timeout or failure, cancel interrupts the lookup and purge drops the cancelled
            // task, freeing the single queue slot before the exception is rethrown.
            lookup[remaining(start).toLong(), TimeUnit.MILLISECONDS]
        } catch (failure: Exception) {
            lookup.cancel(true); dns.purge(); throw failure
        }
        cancellation.check()
        val socket = Socket()
        // The callback closes the raw socket, which unblocks any connect, handshake or read in
        // progress.
        cancellation.attach { runCatching { socket.close() } }
        // Closing the raw socket when the deadline passes aborts any blocked connect, handshake or read.
        val deadline = timer.schedule(Runnable { runCatching { socket.close() } }, remaining(start).toLong(), TimeUnit.MILLISECONDS)
        val port = if (endpoint.port == -1) 443 else endpoint.port
        try {
            socket.connect(InetSocketAddress(address, port), remaining(start))
            // autoClose true means closing tlsSocket also closes the connected raw socket it
            // wraps.
            return (tls.socketFactory.createSocket(socket, endpoint.host, port, true) as SSLSocket).use { tlsSocket ->
                tlsSocket.sslParameters = tlsSocket.sslParameters.apply {
                    endpointIdentificationAlgorithm = "HTTPS"
                    serverNames = if (endpoint.host.any(Char::isLetter)) listOf(SNIHostName(endpoint.host)) else null
                }
                // The read timeout is set again before each phase so one blocked read cannot
                // outlast the deadline.
                tlsSocket.soTimeout = remaining(start)
                tlsSocket.startHandshake(); cancellation.check()
                // The Host header omits the port when it is the default.
                val authority = if (endpoint.port == -1 || endpoint.port == 443) endpoint.host else "${endpoint.host}:${endpoint.port}"
                // "/api/" becomes "/api" and "/" becomes "", so "/api" plus "/v1/x" gives
                // "/api/v1/x".
                val base = endpoint.rawPath.trimEnd('/')
                val header = "$method $base$path HTTP/1.1\r\n" +
                    "Host: $authority\r\n" +
                    "Accept: application/json\r\n" +
                    "Accept-Encoding: identity\r\n" +
                    "Connection: close\r\n" +
                    (bearer?.let { "Authorization: Bearer $it\r\n" } ?: "") +
                    (body?.let { "Content-Type: application/json; charset=utf-8\r\nContent-Length: ${it.size}\r\n" } ?: "") +
                    (if (paynara) "X-RalnoTor-Paynara-Wallet-Version: 2\r\nX-RalnoTor-Paynara-Office-Budget: 1\r\nX-RalnoTor-Wallet-ARS: 1\r\n" else "") +
                    (proof?.let { "X-Office-Device: ${it.fingerprint}\r\nX-Office-Device-Time: ${it.time}\r\nX-Office-Device-Nonce: ${it.nonce}\r\nX-Office-Device-Signature: ${it.signature}\r\n" } ?: "") +
                    "\r\n"
                // The header holds only checked ASCII, and the body bytes follow it unchanged.
                tlsSocket.outputStream.apply { write(header.toByteArray(Charsets.US_ASCII)); if (body != null) write(body); flush() }
                tlsSocket.soTimeout = remaining(start)
                tlsSocket.inputStream.readResponse()
            }
        } finally {
            deadline.cancel(false); cancellation.detach(); runCatching { socket.close() }
        }
    }

    /**
     * For example, with deadlineMs 20000 and 19950 ms gone, this returns 50; once the time is used
     * up, check throws IllegalStateException.
     */
    private fun remaining(start: Long): Int = (deadlineMs - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)).also { check(it > 0) }.toInt()

    private fun InputStream.readResponse(): OfficeHttpResponse {
        // budget caps the total bytes read by all line() calls, covering the status, header,
        // chunk-size and final lines, at 16 KiB.
        var budget = 16 * 1024
        fun line(): String {
            val output = ByteArrayOutputStream()
            while (true) {
                budget--; check(budget >= 0)
                val next = read(); if (next == -1) throw EOFException()
                // Only CRLF ends a line; a CR followed by any other byte fails the require.
                if (next == '\r'.code) {
                    budget--; check(budget >= 0)
                    require(read() == '\n'.code)
                    return output.toString("US-ASCII")
                }
                require(next in 32..126 || next == 9)
                output.write(next)
                require(output.size() <= 4096)
            }
        }
        val status = line()
        require(Regex("""HTTP/1\.[01] [1-5][0-9]{2}(?: [ -~]*)?""").matches(status))
        // In "HTTP/1.1 200 OK", characters 9..11 are the status code.
        val code = status.substring(9, 12).toInt()
        require(code >= 200)
        // A 401 returns before any header or body is read, with an empty body and no retry delay.
        if (code == 401) {
            return OfficeHttpResponse(401, ByteArray(0), null)
        }
        val headers = linkedMapOf<String, String>()
        while (true) {
            val value = line()
            if (value.isEmpty()) break
            // Folded continuation lines, more than 64 headers and repeated names are all rejected.
            require(headers.size < 64 && value.first() !in " \t")
            val index = value.indexOf(':')
            require(index > 0)
            val name = value.substring(0, index).lowercase()
            require(Regex("[!#\$%&'*+.^_`|~0-9a-z-]+").matches(name) && name !in headers)
            headers[name] = value.substring(index + 1).trim(' ', '\t')
        }
        require(code !in 300..399) { "Redirect forbidden" }
        require(headers["content-encoding"]?.lowercase() in setOf(null, "identity"))
        // Spaces are removed so "application/json; charset=utf-8" matches, and a missing
        // Content-Type yields null, which fails the check.
        require(headers["content-type"]?.lowercase()?.replace(SPACE, "") in listOf("application/json", "application/json;charset=utf-8"))
        // Up to six digits are allowed, and the value must also be within RESPONSE_LIMIT.
        val length = headers["content-length"]?.let { value ->
            require(Regex("[0-9]{1,6}").matches(value))
            value.toInt().also { require(it <= OfficeJson.RESPONSE_LIMIT) }
        }
        val transfer = headers["transfer-encoding"]?.also { require(it.lowercase() == "chunked") }
        // A reply carrying both Content-Length and chunked encoding is rejected.
        require(length == null || transfer == null)
        val data = ByteArrayOutputStream()
        fun copy(count: Int) {
            // Each copy must fit in what is left of RESPONSE_LIMIT, counting bytes already stored.
            require(count >= 0 && count <= OfficeJson.RESPONSE_LIMIT - data.size())
            val buffer = ByteArray(4096); var remaining = count
            while (remaining > 0) {
                val read = read(buffer, 0, minOf(buffer.size, remaining))
                if (read < 0) throw EOFException()
                if (read == 0) continue
                data.write(buffer, 0, read); remaining -= read
            }
        }
        if (transfer != null) {
            var chunks = 0
            while (true) {
                chunks++; require(chunks <= 4096)
                val size = line()
                // The whole line must be 1 to 5 hex digits, so chunk extensions are rejected.
                require(Regex("[0-9a-fA-F]{1,5}").matches(size))
                val value = size.toLong(16)
                require(value <= OfficeJson.RESPONSE_LIMIT - data.size())
                if (value == 0L) break
                copy(value.toInt())
                // Each chunk's data must be followed directly by CRLF.
                require(read() == '\r'.code && read() == '\n'.code)
            }
            // No trailers are accepted: the line after the zero-size chunk must be empty.
            require(line().isEmpty())
        } else if (length != null) copy(length) else {
            val buffer = ByteArray(4096)
            while (true) {
                val read = read(buffer)
                if (read < 0) break
                require(read <= OfficeJson.RESPONSE_LIMIT - data.size())
                data.write(buffer, 0, read)
            }
        }
        return OfficeHttpResponse(
            code,
            data.toByteArray(),
            headers["retry-after"]?.let { value ->
                if (Regex("[0-9]{1,12}").matches(value)) {
                    Math.multiplyExact(value.toLong(), 1000L)
                } else {
                    // An HTTP-date in the past clamps to 0, and an unparsable value yields null.
                    runCatching {
                        maxOf(0L, Duration.between(Instant.now(), ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()).toMillis())
                    }.getOrNull()
                }
            },
        )
    }

    private companion object {
        /**
         * SPACE is stripped from Content-Type before comparison.
         */
        const val SPACE = " "
    }
}
