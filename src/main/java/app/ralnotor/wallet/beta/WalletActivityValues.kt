/*
 * Computes historical fiat valuations for confirmed wallet activity and exposes them as observable
 * Compose state, keyed per item and currency. request marks a key pending and hands load to one
 * background executor. load checks its inputs, may fetch a receipt for an outgoing transfer,
 * fetches an hourly quote, and posts the result back to the main looper. Both fetches go through
 * cached, which validates entries and persists one JSON object atomically. After close, posted
 * results are dropped and nothing more is stored.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AtomicFile
import androidx.compose.runtime.mutableStateMapOf
import java.io.File
import java.math.BigInteger
import java.util.concurrent.Executors
import org.json.JSONObject

internal class WalletActivityValues(
    context: Context,
    private val network: WalletTransferNetwork = WalletNetwork(),
) : AutoCloseable {
    /**
     * Each entry is an empty ReadValue while loading, then holds either a valuation or an error
     * text.
     */
    val values = mutableStateMapOf<String, ReadValue<ActivityValuation>>()

    @Volatile
    private var isClosed = false
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val file = AtomicFile(File(context.noBackupFilesDir, "activity-fiat-v1.json"))
    /**
     * Keys in flight; a key here blocks any further submission until its posted result removes it.
     */
    private val pending = mutableSetOf<String>()
    /**
     * Never cleared, so each key gets at most two automatic retries for the life of this object.
     */
    private val retries = mutableMapOf<String, Int>()
    private val cache = runCatching {
        // The .bak check covers the backup that AtomicFile can leave after an interrupted write.
        // Any read or parse failure falls back to an empty cache.
        if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists()) {
            file.openRead().use { JSONObject(it.readBounded(MAX_CACHE_BYTES).toString(Charsets.UTF_8)) }
        } else {
            JSONObject()
        }
    }.getOrDefault(JSONObject())
    /**
     * Earliest elapsedRealtime at which the next receipt request may start; only the executor
     * thread uses it.
     */
    private var nextReceipt = 0L

    /**
     * Every field that affects the valuation is part of the key, so a changed status, fee or
     * timestamp produces a new entry. An unknown fee joins as "null".
     */
    fun key(item: ActivityItem, currency: String): String = listOf(
        item.transfer.txId,
        item.transfer.asset,
        currency,
        item.status,
        item.transfer.from,
        item.transfer.to,
        item.transfer.units,
        item.transfer.timestamp,
        item.chainTimestamp,
        item.providerConflict,
        item.local?.fee?.takeIf { item.local.feeKnown },
    ).joinToString("/")

    fun request(item: ActivityItem, owner: String, currency: String, retry: Boolean = false) {
        val itemKey = key(item, currency)
        // Only confirmed items are valued. A retry skips the existing-value check but never the
        // pending check.
        if (isClosed || itemKey in pending || (!retry && itemKey in values) ||
            (item.status !in setOf("confirmed_success", "confirmed_failed"))
        ) return
        pending += itemKey
        values[itemKey] = ReadValue()
        executor.submit {
            val value = runCatching { load(item, owner, currency) }
            main.post {
                // After close the result is discarded and the key stays in pending.
                if (isClosed) return@post
                pending -= itemKey; values[itemKey] = ReadValue(value.getOrNull(), error = value.exceptionOrNull()?.let {
                    walletText(R.string.historical_value_unavailable_bac98)
                })
                // Failures are retried a bounded number of times after a delay.
                if (value.isFailure) {
                    val attempts = retries[itemKey] ?: 0
                    // Attempts 0 and 1 pass, so a key loads at most three times, 35 s apart.
                    if (attempts < 2) {
                        retries[itemKey] = attempts + 1
                        main.postDelayed({ request(item, owner, currency, true) }, 35_000)
                    }
                }
            }
        }
    }

    private fun load(item: ActivityItem, owner: String, currency: String): ActivityValuation {
        // A failed require throws inside runCatching, so it becomes an error value and is retried
        // like a network failure.
        require(currency in walletCurrencies && TronPublicAddress.canonical(owner) == owner)
        require(
            item.transfer.txId.matches(Regex("[a-f0-9]{64}")) &&
                (item.transfer.from == owner || item.transfer.to == owner)
        )
        var transfer = item.transfer
        var sentFee: BigInteger? = null
        // Only outgoing transfers carry a fee.
        if (transfer.from == owner) {
            if (item.local?.feeKnown == true) sentFee = parseUnits(item.local.fee)
            if (!item.chainTimestamp || sentFee == null) {
                // The receipt supplies the settled timestamp and, when unknown, the fee.
                val receipt = cached("receipt/$owner/${transfer.txId}", {
                    validateReceipt(transfer, item, it)
                }) {
                    val now = SystemClock.elapsedRealtime()
                    // Spaces receipt requests at least five seconds apart on the single executor
                    // thread; shutdownNow interrupts this sleep.
                    if (nextReceipt > now) Thread.sleep(nextReceipt - now)
                    nextReceipt = SystemClock.elapsedRealtime() + PUBLIC_RECEIPT_INTERVAL_MILLIS
                    network.request("/transaction/$owner/${transfer.txId}")
                }
                transfer = transfer.copy(
                    timestamp = receipt.getLong("block_timestamp"),
                )
                if (sentFee == null) sentFee = parseUnits(receipt.getString("fee_sun"))
            }
        }
        // Floors to the hour in epoch seconds: 7_205_000 ms / 3_600_000 = 2, times 3_600 = 7_200.
        val hour = transfer.timestamp / 3_600_000 * 3_600
        val quoteCacheKey = "quote/$currency/$hour"
        val quote = cached(quoteCacheKey, { HistoricalQuote.parse(it, currency, hour) }) {
            network.request("/history/$currency/$hour")
        }
        return valueActivity(
            transfer,
            owner,
            item.status,
            sentFee,
            HistoricalQuote.parse(quote, currency, hour),
        )
    }

    // Checks that a receipt belongs to the transfer and describes a settled transaction.
    private fun validateReceipt(transfer: TronTransfer, item: ActivityItem, receipt: JSONObject) {
        // The receipt must name this transaction and report the same status as the item.
        require(receipt.getString("tx_id") == transfer.txId &&
            receipt.getString("status") == item.status)
        require(
            receipt.getLong("block_number") > 0 &&
                receipt.getLong("block_timestamp") in
                (1_514_764_800_000L..System.currentTimeMillis())
        )
        // The fee must fit in a signed 64-bit value.
        require(parseUnits(receipt.getString("fee_sun")).bitLength() <= 63)
    }

    private fun cached(key: String, validate: (JSONObject) -> Unit, fetch: () -> JSONObject): JSONObject {
        // Fetched values are validated and kept in a bounded on-disk cache.
        cache.optJSONObject(key)?.let { cached -> runCatching { validate(cached) }.onSuccess { return cached }
            .onFailure { cache.remove(key) } }
        val fetched = fetch()
        validate(fetched)
        // A result that finishes after close or an interrupt is never stored.
        if (isClosed || Thread.currentThread().isInterrupted) throw InterruptedException()
        cache.put(key, fetched)
        // Evicts the first keys the iterator yields until at most 768 remain.
        while (cache.length() > MAX_CACHE_ITEMS) cache.remove(cache.keys().next())
        val bytes = cache.toString().toByteArray(Charsets.UTF_8)
        // An oversized cache stays in memory but is not written to disk.
        if (bytes.size <= MAX_CACHE_BYTES) {
            file.startWrite().let { stream -> try {
                stream.write(bytes); stream.fd.sync(); file.finishWrite(stream)
            } catch (error: Exception) { file.failWrite(stream); throw error } }
        }
        return fetched
    }

    override fun close() {
        // Set first so that pending posts and cached both see the closed state.
        isClosed = true
        network.close(); executor.shutdownNow(); main.removeCallbacksAndMessages(null)
    }

    private companion object {
        const val MAX_CACHE_BYTES = 1 shl 20
        const val MAX_CACHE_ITEMS = 768
        const val PUBLIC_RECEIPT_INTERVAL_MILLIS = 5_000L
    }
}
