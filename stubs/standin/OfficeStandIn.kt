// Stand-in for the Office API (https://wallet.example/office-api): one HttpHandler, mounted at context
// "/office-api", that answers every call of OfficeAccount, OfficeProfileApi, OfficeDiditApi, OfficeApi and
// the Paynara wallet client from its own in-memory state. Replies follow the wire rules of OfficeHttps:
// one JSON body with "Content-Type: application/json; charset=utf-8" and a Content-Length on every reply.
package standin

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

internal class OfficeCall(val method: String, val path: String, val query: Map<String, String>, private val headers: Headers, val body: ByteArray) {
    val json: Map<String, Any?> by lazy { OfficeStandInJson.read(String(body, Charsets.UTF_8)).obj() }
    fun header(name: String): String? = headers.getFirst(name)
    fun bearer(): String? = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
}

internal class OfficeReply(val status: Int, val body: Any?, val retryAfterSeconds: Long? = null)

/** A refused call; each API family turns it into its own error body. */
internal class OfficeRefusal(val status: Int, val code: String) : Exception(code)

internal interface OfficeFamily {
    fun serve(call: OfficeCall): OfficeReply
    fun error(status: Int, code: String): OfficeReply
}

internal class OfficeSession(val token: String, val subject: String, val expiresAt: Instant, val deviceKey: Boolean)

/** An Office user; access moves pending_control -> authorized when the office confirms control (at /me). */
internal class OfficeUser(val subject: String) {
    var access = "pending_control"
    val passkeys = HashMap<String, java.security.PublicKey>()
    var recoveryCodes: List<String> = emptyList()
}

class OfficeStandIn : HttpHandler {
    internal val users = HashMap<String, OfficeUser>()
    internal val sessions = HashMap<String, OfficeSession>()
    internal val invites = HashSet<String>()
    private var last = Instant.EPOCH

    private val families: List<Pair<String, OfficeFamily>> by lazy {
        val profile = OfficeProfileStandIn(this)
        listOf(
            "/v1/auth/office/" to OfficeAuthStandIn(this),
            "/v1/payment-profile" to profile,
            "/v1/kyc/didit/" to OfficeDiditStandIn(this, profile),
            OfficePaynaraStandIn.PREFIX to OfficePaynaraStandIn(this),
            "/v1/payment-orders" to OfficeOrdersStandIn(this, profile),
        )
    }

    /**
     * Test-facing: issues a single-use invite. No prefix registers a new passkey user, "KCDEVICE1_" adds a
     * passkey for the office device subject, "KCDEVICE2_" enrols a device key for it.
     */
    @Synchronized
    fun invite(prefix: String = ""): String = (prefix + token(32)).also { invites += it }

    override fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.use { it.readBytes() }
            val uri = exchange.requestURI
            val query = uri.rawQuery?.split('&')?.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            } ?: emptyMap()
            val call = OfficeCall(exchange.requestMethod, uri.rawPath.removePrefix(BASE), query, exchange.requestHeaders, body)
            val family = families.firstOrNull { call.path.startsWith(it.first) }?.second
            if (family == null) OfficeReply(404, mapOf("code" to "not_found")) else synchronized(this) {
                try {
                    family.serve(call)
                } catch (refusal: OfficeRefusal) {
                    family.error(refusal.status, refusal.code)
                } catch (_: RuntimeException) {
                    family.error(400, "invalid_request")
                }
            }
        } catch (_: Exception) {
            OfficeReply(400, mapOf("code" to "invalid_request"))
        }
        val bytes = OfficeStandInJson.write(reply.body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        reply.retryAfterSeconds?.let { exchange.responseHeaders.set("Retry-After", it.toString()) }
        // The body is never empty, so the length is sent as Content-Length rather than chunked.
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Server time: UTC, at most microsecond digits, strictly rising from call to call. */
    internal fun now(): Instant {
        val clock = Instant.now().truncatedTo(ChronoUnit.MICROS)
        last = if (clock > last) clock else last.plus(1, ChronoUnit.MICROS)
        return last
    }

    internal fun session(call: OfficeCall): OfficeSession {
        val session = call.bearer()?.let(sessions::get)
        if (session == null || session.expiresAt <= now()) throw OfficeRefusal(401, "unauthenticated")
        return session
    }

    internal fun openSession(subject: String, deviceKey: Boolean): OfficeSession =
        OfficeSession(token(43), subject, now().plus(SESSION).truncatedTo(ChronoUnit.SECONDS), deviceKey).also { sessions[it.token] = it }

    /** What the office lets this session do: device-key sessions always stay under pending control. */
    internal fun access(session: OfficeSession): String =
        if (session.deviceKey) "pending_control" else users.getValue(session.subject).access

    internal companion object {
        const val BASE = "/office-api"
        const val DEVICE_SUBJECT = "66ebf94d-b50f-48b5-b3cf-72816e14bc2f"
        val SESSION: Duration = Duration.ofHours(8)
        private val random = SecureRandom()
        private const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        private val uuidPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        fun uuid(): String = UUID.randomUUID().toString()
        fun uuidText(value: String): String = value.also { require(uuidPattern.matches(it)) }
        fun token(length: Int): String = String(CharArray(length) { LETTERS[random.nextInt(LETTERS.length)] })
        fun bytes(count: Int): ByteArray = ByteArray(count).also(random::nextBytes)
        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        fun sha256hex(text: String): String = hex(sha256(text.toByteArray(Charsets.UTF_8)))
        fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
    }
}
