// Stand-in for the wallet's servers: the read service (TronGridReader) and the transfer service
// (WalletNetwork) under /wallet-network/v1, served from the in-memory TronLedger. Not the real service.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject

class TronStandIn : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        try {
            val (status, body) = try {
                200 to route(exchange, System.currentTimeMillis())
            } catch (error: TronServiceError) {
                error.retryAfterSeconds?.let { exchange.responseHeaders.set("Retry-After", "$it") }
                error.status to error.body
            } catch (error: IllegalArgumentException) {
                400 to JSONObject().put("error", "invalid_request")
            } catch (error: JSONException) {
                400 to JSONObject().put("error", "invalid_request")
            } catch (error: Exception) {
                500 to JSONObject().put("error", "internal")
            }
            // Every answer, errors and 429 included, has a JSON body.
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, now: Long): JSONObject {
        val path = exchange.requestURI.rawPath.removePrefix(exchange.httpContext.path).split("/").drop(1)
        val post = exchange.requestMethod == "POST"
        fun body() = JSONObject(String(exchange.requestBody.readNBytes(8192), Charsets.UTF_8))
        fun address(text: String) = text.also { TronCodec.addressBytes(it) }
        return when {
            path.size == 3 && path[0] == "tron" && !post -> {
                TronLedger.admitRead(now)?.let { throw TronServiceError(429, JSONObject().put("error", "rate_limited"), it) }
                val owner = address(path[1])
                val cursor = exchange.requestURI.rawQuery?.let {
                    require(it.startsWith("cursor="))
                    URLDecoder.decode(it.removePrefix("cursor="), "UTF-8")
                }
                when (path[2]) {
                    "account" -> TronLedger.accountInfo(owner, now)
                    "usdt" -> TronLedger.usdtBalance(owner)
                    "trx-transfers" -> TronLedger.history(owner, "TRX", cursor, now)
                    "usdt-transfers" -> TronLedger.history(owner, "USDT", cursor, now)
                    else -> notFound()
                }
            }
            path == listOf("rates") && !post -> TronRates.snapshot(now)
            path == listOf("prepare") && post -> TronLedger.prepare(body(), now)
            path == listOf("broadcast") && post -> TronLedger.broadcast(body(), now)
            path == listOf("inspect") && post -> TronLedger.inspect(body(), now)
            path.size == 3 && path[0] == "transaction" && !post -> TronLedger.transaction(address(path[1]), path[2], now)
            path.size == 3 && path[0] == "history" && !post ->
                TronRates.quote(path[1], path[2].toLongOrNull() ?: notFound(), now) ?: notFound()
            else -> notFound()
        }
    }

    private fun notFound(): Nothing = throw TronServiceError(404, JSONObject().put("error", "not_found"))

    /** Test set-up; the state is per process and shared with every mounted instance. */
    companion object {
        /** Adds balances to an account, which then exists (is activated). */
        fun fund(address: String, trxSun: Long, usdtUnits: Long = 0) = TronLedger.fund(address, trxSun, usdtUnits)

        /** A transfer by another wallet (asset "TRX" or "USDT"), included in a new block at once; returns its id. */
        fun transfer(from: String, to: String, asset: String, units: Long): String =
            TronLedger.transfer(from, to, asset, units, System.currentTimeMillis())

        /** The read service's Tron paths allow this many requests per window, then answer 429 until it ends. */
        fun limitReads(requests: Int, windowMillis: Long) = TronLedger.limitReads(requests, windowMillis)

        /** A tampering service: the next /prepare builds its transaction to [to] but echoes the requested recipient. */
        fun redirectNextPrepare(to: String) = TronLedger.redirectNextPrepare(to)

        /** Forgets accounts, blocks and transfers, and restores the default read limit (600 per minute). */
        fun reset() = TronLedger.reset()
    }
}
