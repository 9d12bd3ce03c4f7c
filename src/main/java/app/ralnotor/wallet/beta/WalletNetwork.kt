/*
 * Sends size-limited JSON requests over HTTPS to the wallet network service and turns a prepare
 * reply into a checked transfer preview. request adds each open connection to a shared set, so
 * close can disconnect every request still running. A shared timer thread disconnects any request
 * that runs past the time limit. prepare calls request, checks that the reply repeats its inputs,
 * and checks the fee range and the verifier's fields before it builds the preview. Helper
 * functions parse Retry-After, build a shortage message from error bodies and read streams with a
 * size cap and a deadline.
 */
package app.ralnotor.wallet.beta

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.math.BigInteger
import java.net.URL
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class WalletNetwork : WalletTransferNetwork {
    /**
     * Each connection that is still running, guarded by its own monitor; closed is read and
     * written only under that same lock.
     */
    private val connections = mutableSetOf<HttpsURLConnection>()
    private var closed = false

    override fun request(path: String, body: JSONObject?): JSONObject {
        require(path.matches("/[a-z0-9/TA-Za-z]+".toRegex())); val connection=(URL("https://api.example/wallet-network/v1$path").openConnection() as HttpsURLConnection)
        // The check and the add run under one lock, so either close sees this connection and
        // disconnects it, or this call throws before any network traffic.
        synchronized(connections) { if (closed) throw InterruptedIOException("Network reader closed"); connections += connection }
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIME_LIMIT_MS)
        // Disconnecting from the timer thread ends a blocked connect or read; readBounded also
        // checks the same deadline between reads.
        val timeout = timeouts.schedule({ connection.disconnect() }, TIME_LIMIT_MS, TimeUnit.MILLISECONDS)
        try {
            connection.instanceFollowRedirects=false; connection.connectTimeout=10_000; connection.readTimeout=30_000; connection.useCaches=false; connection.setRequestProperty("Accept","application/json")
            // A body switches the request to POST with a fixed length; encoded bodies over 4096
            // bytes fail require before anything is sent.
            body?.toString()?.toByteArray()?.also { bytes -> require(bytes.size<=4096); connection.requestMethod="POST"; connection.doOutput=true; connection.setRequestProperty("Content-Type","application/json"); connection.setFixedLengthStreamingMode(bytes.size); connection.outputStream.use { it.write(bytes) } }
            val code=connection.responseCode; require(connection.contentLengthLong<=65_536)
            if (code==429) throw WalletServiceBusyException(walletRetryAfterMillis(connection.getHeaderField("Retry-After")))
            // Non-200 replies are read from errorStream; a null stream becomes IOException, and
            // both paths keep the 65,536-byte cap.
            val bytes=(if(code==200)connection.inputStream else connection.errorStream)?.use{it.readBounded(65_536,deadline)}?.also{require(it.size<=65_536)} ?: throw IOException("Network unavailable"); val json=JSONObject(String(bytes))
            if(code!=200) throw TronReadException(when { json.optString("error")=="insufficient_funds" -> walletFundsMessage(json,body?.optString("asset")); json.optString("error")=="fee_unavailable" -> walletText(R.string.the_network_fee_is_too_high_498dc); else -> walletText(R.string.could_not_verify_the_network_response_15ab9) })
            return json
        } finally { timeout.cancel(false); synchronized(connections){connections -= connection}; connection.disconnect() }
    }
    override fun prepare(owner: String, recipient: String, asset: TronAsset, amount: String): TransferPreview {
        val response = request("/prepare", JSONObject().put("owner", owner).put("to", recipient).put("asset", asset.name).put("amount", amount))
        require(response.getString("owner") == owner); require(response.getString("to") == recipient); require(response.getString("asset") == asset.name); require(response.getString("amount") == amount)
        // fee_sun must parse to a positive Long from 1 to 115,000,000.
        val feeUnits = parseUnits(response.getString("fee_sun")).positiveLongExact(); require(feeUnits in 1L..115_000_000L)
        val intent = UnsignedTronIntent(response.getString("raw_data_hex").hexBytes(), owner, recipient, asset.name, amount, response.getString("fee_sun"), response.getString("tx_id"), response.getString("reference_block_id"), response.getLong("reference_block_timestamp"), response.getString("chain"))
        // The verifier reads fee limit and expiration from the raw transaction, and the reply's
        // own energy_limit_sun and expires_at must match them exactly.
        val fields=TronTransactionVerifier.validate(intent,System.currentTimeMillis()); require(fields.feeLimit.toString()==response.getString("energy_limit_sun")); require(fields.expiration==response.getLong("expires_at"))
        // A missing fee_details object, or one that WalletFeeEstimate.parse rejects, stops the
        // preview with a fee error.
        val feeEstimate = response.optJSONObject("fee_details")?.let { feeJson -> runCatching { WalletFeeEstimate.parse(feeJson, feeUnits, asset) }.getOrNull() } ?: throw TronReadException(walletText(R.string.could_not_calculate_the_network_fee_115f7))
        return TransferPreview(VerifiedTronIntent.verify(intent), fields.expiration, fields.feeLimit, feeEstimate)
    }
    /**
     * The set is swapped out under the lock, but the disconnects run after it is released.
     */
    override fun close() { val active=synchronized(connections){closed=true;connections.toList().also{connections.clear()}}; active.forEach{it.disconnect()} }

    /**
     * One daemon thread serves every instance, and removeOnCancelPolicy drops cancelled timers
     * from its queue at once.
     */
    private companion object { const val TIME_LIMIT_MS=30_000L; val timeouts=ScheduledThreadPoolExecutor(1){task -> Thread(task,"wallet-network-deadline").apply { isDaemon=true }}.apply { removeOnCancelPolicy=true } }
}

/**
 * "120" gives 120,000 ms; "0", "abc" or "99999" give the 30,000 ms default.
 */
fun walletRetryAfterMillis(value: String?): Long =
    value?.trim()?.takeIf { it.matches("[0-9]{1,4}".toRegex()) }?.toLongOrNull()?.takeIf { it in 1..3600 }?.times(1000) ?: 30_000L

/**
 * Any thrown check inside, such as a missing field, an asset other than TRX or USDT, or required
 * not above available, yields the generic message instead.
 */
fun walletFundsMessage(response: JSONObject, sendingAsset: String?): WalletText = runCatching {
    val funds = response.getJSONObject("funds")
    val asset = funds.getString("asset")
    require(asset in setOf("TRX", "USDT"))
    // Amounts must be non-negative and at most 64 bits long.
    fun units(name: String) = parseUnits(funds.getString(name)).also { require(it.signum() >= 0 && it.bitLength() <= 64) }
    val available = units("available_units")
    val required = units("required_units")
    require(required > available)
    val shortageTitle =
        if (asset == "TRX" && sendingAsset == "USDT") walletText(R.string.not_enough_trx_for_the_network_4faba)
        else walletText(R.string.not_enough_52f37, asset)
    val feeDetail =
        if (funds.has("estimated_fee_sun")) {
            val fee = units("estimated_fee_sun")
            // The fee must not exceed the required amount or 115,000,000 units.
            require(fee <= required && fee <= BigInteger.valueOf(115_000_000L))
            walletText(R.string.nestimated_network_fee_trx_ea89d, fee.tokenAmount())
        } else {
            ""
        }
    // With available 5 and required 8 in token units, the message asks to add 3.
    walletText(
        R.string.navailable_nadd_at_least_to_cover_28e7e,
        shortageTitle,
        feeDetail,
        available.tokenAmount(),
        asset,
        required.subtract(available).tokenAmount(),
        asset,
        if (asset == "TRX") walletText(R.string.and_fee_changes_40605) else ""
    )
}.getOrDefault(walletText(R.string.not_enough_funds_usdt_transfers_also_42df1))

/**
 * Reads 4096-byte chunks and fails require once the total would pass maximum; the deadline is
 * checked before and after each blocking read.
 */
fun java.io.InputStream.readBounded(maximum: Int, deadlineNanos: Long? = null): ByteArray { val output=ByteArrayOutputStream(); val buffer=ByteArray(4096); while(true){ checkDeadline(deadlineNanos); val count=read(buffer); checkDeadline(deadlineNanos); if(count<0)break; require(output.size()+count<=maximum); output.write(buffer,0,count)}; return output.toByteArray() }
/**
 * Comparing the nanoTime difference with zero keeps working when the counter wraps.
 */
private fun checkDeadline(deadlineNanos: Long?){ if(Thread.currentThread().isInterrupted||(deadlineNanos!=null&&System.nanoTime()-deadlineNanos>=0))throw InterruptedIOException("Response deadline exceeded") }
