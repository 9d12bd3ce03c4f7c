/*
 * Runs OfficeHttps against a one-shot TLS server on a local socket and checks how it reads HTTP
 * replies. Each test hands a raw reply to exchange, which serves it once, records the request head
 * the client sent, and returns the parsed response or the failure. Together the tests cover
 * chunked and length-delimited bodies, Retry-After, header names in any case, empty 401 replies
 * and replies that must be refused.
 */
package app.ralnotor.wallet.beta

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** How OfficeHttps reads the replies of a server over TLS, from the first status line to the body. */
class OfficeHttpsTest {
    /**
     * Written by the server thread and read by a test only after exchange has joined that thread.
     */
    private var request = ""

    /** Serves [reply] once on the stand-in address with the stand-in's certificate and sends one GET to it. */
    private fun exchange(reply: String): Result<OfficeHttpResponse> {
        // The server identity is the PKCS12 file on the test classpath, opened with its password.
        val keys = KeyStore.getInstance("PKCS12").apply {
            OfficeHttpsTest::class.java.getResourceAsStream("/standin/standin.p12").use { load(it, "standin".toCharArray()) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "standin".toCharArray()) }.keyManagers, null, null)
        }
        // Port 0 takes any free port and the backlog is 1, because exactly one connection is
        // served. The address comes from the standin.ip property, or loopback when it is unset.
        val server = tls.serverSocketFactory.createServerSocket(0, 1, InetAddress.getByName(System.getProperty("standin.ip", "127.0.0.1")))
        val served = thread {
            server.accept().use { socket ->
                val head = ByteArrayOutputStream()
                // Reads the request one byte at a time until the blank line that ends the head; a
                // GET carries no body, so nothing more is read before the reply goes out.
                while (!head.toString().endsWith("\r\n\r\n")) head.write(socket.inputStream.read())
                request = head.toString()
                socket.outputStream.write(reply.toByteArray())
            }
        }
        // The client is given the server's port, so the Host header carries it. The client is
        // closed by use, and the server thread is joined for up to 5 s before the socket closes.
        return OfficeHttps("https://wallet.example:${server.localPort}/office-api").use { https ->
            runCatching { https.send("GET", "/v1/payment-orders/context", "tok-en.~+/=", null, OfficeCancellation()) }
        }.also { served.join(5_000); server.close() }
    }

    @Test
    fun chunkedReplyWithRetryAfter() {
        val response = exchange(
            "HTTP/1.1 503 Service Unavailable\r\nContent-Type: application/json; charset=utf-8\r\nTransfer-Encoding: chunked\r\n" +
                "Retry-After: 7\r\n\r\n5\r\n{\"a\":\r\n2\r\n1}\r\n0\r\n\r\n",
        ).getOrThrow()
        // The base path /office-api comes before the request path.
        assertTrue(request.startsWith("GET /office-api/v1/payment-orders/context HTTP/1.1\r\nHost: wallet.example:"))
        assertTrue("Authorization: Bearer tok-en.~+/=\r\n" in request)
        assertEquals(503, response.status)
        assertEquals("{\"a\":1}", String(response.body))
        // Retry-After is in seconds: 7 gives 7 000 ms.
        assertEquals(7_000L, response.retryAfterMs)
    }

    @Test
    fun lengthDelimitedReply() {
        // CONTENT-TYPE in capitals is still read as the content type.
        val response = exchange("HTTP/1.1 200 OK\r\nCONTENT-TYPE: application/json\r\nContent-Length: 2\r\n\r\n{}").getOrThrow()
        assertEquals(200, response.status)
        assertEquals("{}", String(response.body))
        // With no Retry-After header, retryAfterMs is null.
        assertEquals(null, response.retryAfterMs)
    }

    @Test
    fun unauthorizedReturnsAtOnce() {
        // A 401 with neither a length nor chunking still parses, with an empty body.
        val response = exchange("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Bearer\r\n\r\n").getOrThrow()
        assertEquals(401, response.status)
        assertEquals(0, response.body.size)
    }

    @Test
    fun refusedReplies() {
        val json = "Content-Type: application/json\r\nContent-Length: 2\r\n"
        // In order, these are refused: a redirect, a non-JSON type, a repeated Content-Length, a
        // gzip encoding, and chunking together with Content-Length. The reply text is the
        // assertion message.
        for (reply in listOf(
            "HTTP/1.1 302 Found\r\nLocation: https://elsewhere.example/\r\n$json\r\n{}",
            "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 2\r\n\r\n{}",
            "HTTP/1.1 200 OK\r\n${json}Content-Length: 2\r\n\r\n{}",
            "HTTP/1.1 200 OK\r\n${json}Content-Encoding: gzip\r\n\r\n{}",
            "HTTP/1.1 200 OK\r\n${json}Transfer-Encoding: chunked\r\n\r\n2\r\n{}\r\n0\r\n\r\n",
        )) assertTrue(reply, exchange(reply).isFailure)
    }
}
