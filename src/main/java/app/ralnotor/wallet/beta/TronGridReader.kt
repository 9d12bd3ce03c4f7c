/*
 * Fetches Tron balances, transfer-history pages and market rates as JSON over HTTPS, then checks
 * that JSON strictly and turns it into wallet values. Each public call goes through get, which
 * spaces requests at least 250 ms apart and, for the Tron base path, calls the cooldown and
 * admission gates before response opens the connection. response enforces status, size and time
 * limits while it streams the body. close can abort a read in progress from another thread through
 * the volatile cancelled flag and the stored connection. The companion parsers throw on any
 * payload that breaks the expected shape instead of returning partial data.
 */
package app.ralnotor.wallet.beta

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each dependency can be injected, so tests can replace connection opening, the clock, sleeping
 * and the two gates; the defaults use a real HttpsURLConnection, System.nanoTime, Thread.sleep and
 * the shared gate instances.
 */
internal class TronGridReader(
    private val openConnection: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection },
    private val cooldown: TronReadCooldown = TronReadCooldown.shared,
    private val nanoTime: () -> Long = System::nanoTime,
    private val pace: (Long) -> Unit = { Thread.sleep(it) },
    private val admission: TronReadAdmission = TronReadAdmission.shared
) : TronPublicReader {
    // response writes this before each connection opens, and get reads it to work out how long to
    // pace.
    private var lastRequestAt = 0L

    // Both fields are volatile so that close, called from another thread, is seen by
    // checkCancelled and can disconnect the live connection.
    @Volatile private var cancelled = false
    @Volatile private var connection: HttpsURLConnection? = null

    override fun balance(address: String, asset: TronAsset): TronBalance {
        // The address is made canonical once, so the request path and the address check in
        // parseAccount compare the same form.
        val canonical = TronPublicAddress.canonical(address)
        return when (asset) {
            TronAsset.TRX -> parseAccount(get("/$canonical/account"), canonical)
            TronAsset.USDT -> parseTokenBalance(get("/$canonical/usdt"))
        }
    }

    override fun history(address: String, asset: TronAsset): List<TronTransfer> =
        historyPage(address, asset).transfers

    override fun historyPage(address: String, asset: TronAsset, cursor: String?): TronHistoryPage {
        val canonical = TronPublicAddress.canonical(address)
        val endpoint = if (asset == TronAsset.USDT) "usdt-transfers" else "trx-transfers"
        // The 1024-character cap on the cursor matches the cap that parseHistoryPage puts on the
        // fingerprint it returns as the next cursor.
        require(cursor == null || cursor.length in 1..1024)
        val suffix = cursor?.let { "?cursor=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        return parseHistoryPage(get("/$canonical/$endpoint$suffix"), canonical, asset, cursor)
    }

    override fun rates(): MarketSnapshot =
        WalletMarketCodec.decode(get("/rates", "https://wallet.example/wallet-network/v1"))

    private fun get(path: String, base: String = "https://wallet.example/wallet-network/v1/tron"): JSONObject {
        checkCancelled()
        val publicTron = base == "https://wallet.example/wallet-network/v1/tron"
        if (publicTron) cooldown.checkAdmission()
        // Keep at least 250 ms between consecutive requests.
        val elapsed = (nanoTime() - lastRequestAt) / 1_000_000
        if (elapsed < 250) {
            try {
                pace(250 - elapsed)
            } catch (error: InterruptedException) {
                // The interrupt flag is restored and the interruption surfaces as
                // CancellationException, the same signal close produces.
                Thread.currentThread().interrupt()
                throw CancellationException()
            }
        }
        // This is checked again because close may have been called during the pacing sleep.
        checkCancelled()
        if (publicTron) cooldown.checkAdmission()
        // admission.read receives the cooldown and checkCancelled; the lambda passes true so 429
        // and 403 are reported in the Tron-specific ways.
        return if (publicTron) admission.read(cooldown, ::checkCancelled) { response("$base$path", true) }
               else response("$base$path", false)
    }

    private fun response(url: String, publicTron: Boolean): JSONObject {
        checkCancelled()
        // This is stamped before the connection opens, so a failed attempt still counts toward the
        // 250 ms spacing.
        lastRequestAt = nanoTime()
        val opened = openConnection(URL(url))
        // This uses System.nanoTime directly rather than the injected clock, so the 25 s body
        // deadline always runs on real time.
        val started = System.nanoTime()
        // The connection is published so close can disconnect it and unblock a stalled read.
        connection = opened
        return try {
            checkCancelled()
            // With redirects off, any 3xx response is not 200 and is reported as unavailable data.
            opened.instanceFollowRedirects = false
            opened.connectTimeout = 10_000
            opened.readTimeout = 15_000
            opened.useCaches = false
            opened.setRequestProperty("Accept", "application/json")
            if (opened.responseCode != 200) {
                when (opened.responseCode) {
                    // For Tron reads, cooldown.limited builds the exception to throw from the
                    // Retry-After header, which may be null.
                    429 -> throw if (publicTron) cooldown.limited(opened.getHeaderField("Retry-After"))
                                 else TronReadException(walletText(R.string.network_service_is_busy_try_again_863ec))
                    403 -> throw if (publicTron) TronReadAccessException()
                                 else TronReadException(walletText(R.string.network_service_is_busy_try_again_863ec))
                    else -> throw TronReadException(walletText(R.string.network_data_is_unavailable_try_again_bc2f6))
                }
            }
            // contentLengthLong is -1 when the length is unknown, so that passes here, and the
            // limit inside the loop still applies.
            require(opened.contentLengthLong <= MAX_RESPONSE_BYTES)
            val body = opened.inputStream.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    checkCancelled()
                    // This is a 25 s total deadline from open, checked between reads; a single
                    // blocked read is bounded only by the 15 s readTimeout.
                    require(System.nanoTime() - started < 25_000_000_000L)
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // If 1_048_000 bytes are already buffered, a further read of 8192 exceeds
                    // 1_048_576 and throws IllegalArgumentException.
                    require(output.size() + read <= MAX_RESPONSE_BYTES)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            checkCancelled()
            JSONObject(String(body, Charsets.UTF_8))
        } finally {
            opened.disconnect()
            connection = null
        }
    }

    private fun checkCancelled() {
        // isInterrupted only reads the flag and does not clear it, so callers further up still see
        // the interrupt.
        if (cancelled || Thread.currentThread().isInterrupted) throw CancellationException()
    }

    override fun close() {
        // The flag is set before disconnecting, so when the reader's blocked I/O fails, its next
        // checkCancelled reports cancellation.
        cancelled = true
        connection?.disconnect()
    }

    companion object {
        private const val MAX_RESPONSE_BYTES = 1_048_576
        const val USDT_CONTRACT = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"

        internal fun parseAccount(root: JSONObject, address: String): TronBalance {
            val data = data(root, maximum = 1)
            // An empty data array yields a zero balance built with false as the second argument;
            // otherwise the single account must match the requested address.
            if (data.length() == 0) return TronBalance(BigInteger.ZERO, false)
            val account = data.getJSONObject(0)
            require(TronPublicAddress.canonical(account.getString("address")) == address)
            val balance = if (account.has("balance")) parseUnits(account.get("balance").toString()) else BigInteger.ZERO
            return TronBalance(balance)
        }

        internal fun parseTokenBalance(root: JSONObject): TronBalance {
            // The == compares against Boolean true, so a string "true" fails the check.
            require(root.getJSONObject("result").get("result") == true)
            require(!root.getJSONObject("result").has("message"))
            val results = root.getJSONArray("constant_result")
            require(results.length() == 1)
            val encoded = results.getString(0)
            // The value must be exactly one 64-digit hex word, read as a non-negative base-16
            // integer; "…0f4240" gives 1000000.
            require(encoded.matches(Regex("[0-9a-fA-F]{64}")))
            return TronBalance(BigInteger(encoded, 16))
        }

        internal fun parseHistory(root: JSONObject, address: String, asset: TronAsset): List<TronTransfer> {
            val rows = data(root, maximum = 50)
            // Rows of other types, failed TRX transfers and zero amounts are skipped; structural
            // violations throw instead.
            return (0 until rows.length()).mapNotNull { index ->
                val row = rows.getJSONObject(index)
                val from: String
                val to: String
                val amount: BigInteger
                val transactionId: String
                if (asset == TronAsset.TRX) {
                    val contracts = row.getJSONObject("raw_data").getJSONArray("contract")
                    require(contracts.length() == 1)
                    val contract = contracts.getJSONObject(0)
                    if (contract.getString("type") != "TransferContract") return@mapNotNull null
                    val ret = row.getJSONArray("ret")
                    require(ret.length() == 1)
                    if (ret.getJSONObject(0).getString("contractRet") != "SUCCESS") return@mapNotNull null
                    val value = contract.getJSONObject("parameter").getJSONObject("value")
                    from = TronPublicAddress.canonical(value.getString("owner_address"))
                    to = TronPublicAddress.canonical(value.getString("to_address"))
                    amount = parseUnits(value.get("amount").toString())
                    transactionId = row.getString("txID")
                } else {
                    if (row.getString("type") != "Transfer") return@mapNotNull null
                    val token = row.getJSONObject("token_info")
                    require(TronPublicAddress.canonical(token.getString("address")) == USDT_CONTRACT)
                    // Comparing the text form accepts decimals given as either the number 6 or the
                    // string "6".
                    require(token.get("decimals").toString() == "6")
                    from = TronPublicAddress.canonical(row.getString("from"))
                    to = TronPublicAddress.canonical(row.getString("to"))
                    amount = parseUnits(row.get("value").toString())
                    transactionId = row.getString("transaction_id")
                }
                // Each kept transfer must involve the requested address on one side.
                require(from == address || to == address)
                require(transactionId.matches(Regex("[0-9a-fA-F]{64}")))
                val timestamp = row.get("block_timestamp").toString().toLong()
                // The timestamp must be positive and at most 60 s ahead of the device clock.
                require(timestamp in 1..(System.currentTimeMillis() + 60_000))
                if (amount.signum() == 0) return@mapNotNull null
                // Ids are lowercased with Locale.ROOT so the same hash in different cases compares
                // equal; the results are sorted newest first.
                TronTransfer(transactionId.lowercase(Locale.ROOT), asset, from, to, amount, timestamp)
            }.sortedByDescending { it.timestamp }
        }

        internal fun parseHistoryPage(
            root: JSONObject,
            address: String,
            asset: TronAsset,
            requestCursor: String? = null
        ): TronHistoryPage {
            val rows = data(root, maximum = 50)
            val timestamps = (0 until rows.length()).map { rows.getJSONObject(it).getLong("block_timestamp") }
            require(timestamps.all { it in 1..(System.currentTimeMillis() + 60_000) })
            // The page must already be newest first: [300, 200, 200] passes, [200, 300] throws.
            require(timestamps.zipWithNext().all { (newer, older) -> newer >= older })
            val meta = root.optJSONObject("meta")
            val fingerprint = meta?.optString("fingerprint")?.takeIf { it.isNotEmpty() }
            // An empty fingerprint means no next page; a non-empty one must differ from the
            // request cursor, which stops a page from pointing back to itself, and is allowed only
            // on a non-empty page.
            require(fingerprint == null || (fingerprint.length <= 1024 && fingerprint != requestCursor && timestamps.isNotEmpty()))
            // The last timestamp is the oldest on the page, or null when the page is empty.
            return TronHistoryPage(parseHistory(root, address, asset), fingerprint, timestamps.lastOrNull())
        }

        private fun data(root: JSONObject, maximum: Int): JSONArray {
            // success must be Boolean true, and the data array is capped at 1 row for account
            // reads and 50 for history reads.
            require(root.get("success") == true)
            val data = root.getJSONArray("data")
            require(data.length() <= maximum)
            return data
        }
    }
}
