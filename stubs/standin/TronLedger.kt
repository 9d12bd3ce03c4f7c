// Stand-in for the wallet's servers: the in-memory TRON chain behind the stand-in (accounts,
// blocks, prepared and included transfers, fees, the read rate limit). Not the real service.
package standin

import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

/** An answer other than 200, with its JSON body. */
internal class TronServiceError(val status: Int, val body: JSONObject, val retryAfterSeconds: Long? = null) :
    Exception(body.toString())

/**
 * Blocks are sealed on demand: a prepare seals one when the head is older than a 3 s slot, each
 * included transfer gets its own block, and each status read (/inspect, /transaction) seals ten,
 * so a transfer reaches 19 confirmations on the second status read after its broadcast.
 * Times come from System.currentTimeMillis(), the clock the wallet's own checks use.
 */
internal object TronLedger {
    const val REQUIRED_CONFIRMATIONS = 19
    private const val BLOCKS_PER_STATUS_READ = 10
    private const val FIRST_BLOCK = 72_000_000L
    private const val LIFETIME_MS = 90_000L
    private const val PAGE_SIZE = 20
    private const val FREE_BANDWIDTH = 600L
    private const val BANDWIDTH_PRICE_SUN = 1_000L
    private const val ENERGY_PRICE_SUN = 210L
    private const val ACTIVATION_SUN = 1_000_000L
    private const val NEW_ACCOUNT_BANDWIDTH_SUN = 100_000L
    private const val USDT_FEE_LIMIT_SUN = 30_000_000L

    private class Account(var trx: Long = 0, var usdt: Long = 0, var activated: Boolean = false, var freeDay: Long = 0, var freeUsed: Long = 0)
    private class Block(val number: Long, val id: ByteArray, val timestamp: Long)
    private class Transfer(
        val id: String, val raw: ByteArray, val owner: String, val to: String, val asset: String,
        val amount: Long, val feeLimit: Long, val expiration: Long, val reference: Block
    ) {
        // Signed size: the raw field, a 65-byte signature field and TRON's 64-byte result allowance.
        val bandwidth: Long get() = raw.size + 3L + 67L + 64L
    }
    private class Fee(val sun: Long, val activation: Long, val source: String, val energy: Long, val freeAvailable: Long)
    private class Receipt(val sequence: Int, val transfer: Transfer, val block: Block, val fee: Long)

    private val accounts = HashMap<String, Account>()
    private val blocks = ArrayList<Block>()
    private val prepared = HashMap<String, Transfer>()
    private val receipts = ArrayList<Receipt>()
    private val receiptById = HashMap<String, Receipt>()
    private var readLimit = 600
    private var readWindowMillis = 60_000L
    private var windowStart = 0L
    private var windowUsed = 0
    private var redirectNext: String? = null

    @Synchronized fun reset() {
        accounts.clear(); blocks.clear(); prepared.clear(); receipts.clear(); receiptById.clear(); redirectNext = null
        limitReads(600, 60_000L)
    }

    @Synchronized fun limitReads(requests: Int, windowMillis: Long) {
        readLimit = requests; readWindowMillis = windowMillis; windowStart = 0L; windowUsed = 0
    }

    /** Counts one request to the read service's Tron paths; the seconds to wait when the window's budget is spent. */
    @Synchronized fun admitRead(now: Long): Long? {
        if (now - windowStart >= readWindowMillis || now < windowStart) { windowStart = now; windowUsed = 0 }
        if (windowUsed >= readLimit) return ((windowStart + readWindowMillis - now + 999) / 1000).coerceAtLeast(1)
        windowUsed++
        return null
    }

    @Synchronized fun fund(address: String, trxSun: Long, usdtUnits: Long) {
        TronCodec.addressBytes(address)
        require(trxSun >= 0 && usdtUnits >= 0)
        account(address).apply { trx += trxSun; usdt += usdtUnits; activated = true }
    }

    /** A transfer made by another wallet, included at once; its id. */
    @Synchronized fun transfer(from: String, to: String, asset: String, units: Long, now: Long): String {
        val transfer = build(from, to, asset, units, now)
        try {
            include(transfer, now)
        } catch (error: TronServiceError) {
            throw IllegalStateException(error.message)
        }
        return transfer.id
    }

    @Synchronized fun accountInfo(address: String, now: Long): JSONObject {
        val account = accounts[address]?.takeIf { it.activated }
        val data = JSONArray()
        if (account != null) data.put(JSONObject().put("address", TronCodec.hexAddress(address)).put("balance", account.trx))
        return JSONObject().put("success", true).put("data", data).put("meta", JSONObject().put("at", now))
    }

    @Synchronized fun usdtBalance(address: String): JSONObject =
        JSONObject().put("result", JSONObject().put("result", true))
            .put("constant_result", JSONArray().put("%064x".format(accounts[address]?.usdt ?: 0L)))

    /** Newest first, PAGE_SIZE rows; the cursor names the position after the page's last row. */
    @Synchronized fun history(address: String, asset: String, cursor: String?, now: Long): JSONObject {
        val before = if (cursor == null) receipts.size else {
            cursor.removePrefix("before-").toIntOrNull()?.takeIf { cursor.startsWith("before-") && it in 0..receipts.size }
                ?: throw TronServiceError(400, JSONObject().put("error", "invalid_cursor"))
        }
        val rows = (before - 1 downTo 0).asSequence().map { receipts[it] }
            .filter { it.transfer.asset == asset && (it.transfer.owner == address || it.transfer.to == address) }
            .take(PAGE_SIZE + 1).toList()
        val page = rows.take(PAGE_SIZE)
        val meta = JSONObject().put("at", now).put("page_size", page.size)
        if (rows.size > PAGE_SIZE) meta.put("fingerprint", "before-${page.last().sequence}")
        return JSONObject().put("success", true).put("data", JSONArray(page.map(::row))).put("meta", meta)
    }

    private fun row(receipt: Receipt): JSONObject {
        val transfer = receipt.transfer
        return if (transfer.asset == "TRX") {
            val value = JSONObject().put("owner_address", TronCodec.hexAddress(transfer.owner))
                .put("to_address", TronCodec.hexAddress(transfer.to)).put("amount", transfer.amount)
            val contract = JSONObject().put("type", "TransferContract").put("parameter", JSONObject().put("value", value))
            // Every included transfer is written with contractRet SUCCESS, because this ledger
            // never records a failed transaction; on TRON an included transaction can fail, for
            // example when a contract call runs out of energy.
            JSONObject().put("txID", transfer.id).put("blockNumber", receipt.block.number)
                .put("block_timestamp", receipt.block.timestamp)
                .put("raw_data", JSONObject().put("contract", JSONArray().put(contract)))
                .put("ret", JSONArray().put(JSONObject().put("contractRet", "SUCCESS").put("fee", receipt.fee)))
        } else {
            JSONObject().put("transaction_id", transfer.id).put("type", "Transfer")
                .put("block_timestamp", receipt.block.timestamp)
                .put("token_info", JSONObject().put("address", TronCodec.USDT_CONTRACT).put("decimals", 6).put("symbol", "USDT"))
                .put("from", transfer.owner).put("to", transfer.to).put("value", transfer.amount.toString())
        }
    }

    /** Test set-up: the next prepared transfer pays [to] while its answer still names the requested recipient. */
    @Synchronized fun redirectNextPrepare(to: String) { redirectNext = to }

    @Synchronized fun prepare(request: JSONObject, now: Long): JSONObject {
        val owner = request.getString("owner")
        val to = request.getString("to")
        val asset = request.getString("asset")
        val amount = request.getString("amount")
        require(amount.matches(Regex("[1-9][0-9]{0,17}")) && asset in setOf("TRX", "USDT"))
        require(!(asset == "TRX" && owner == to)) { "TRX cannot be sent to its owner" }
        val transfer = build(owner, redirectNext ?: to, asset, amount.toLong(), now).also { redirectNext = null }
        val fee = fee(transfer, now)
        shortfall(transfer, fee)?.let { throw TronServiceError(400, it) }
        prepared.values.removeAll { it.expiration <= now }
        prepared[transfer.id] = transfer
        val reference = transfer.reference
        val feeCap = when {
            asset == "USDT" -> transfer.feeLimit + transfer.bandwidth * BANDWIDTH_PRICE_SUN
            fee.activation > 0 -> fee.sun
            else -> transfer.bandwidth * BANDWIDTH_PRICE_SUN
        }
        // Staked bandwidth and staked energy are always reported as 0 because this ledger models
        // no staking, while a TRON account can hold both by freezing TRX.
        val details = JSONObject().put("estimated_sun", "${fee.sun}").put("activation_sun", "${fee.activation}")
            .put("bandwidth_required", "${transfer.bandwidth}").put("staked_available", "0")
            .put("free_available", "${fee.freeAvailable}").put("bandwidth_source", fee.source)
            .put("energy_required", "${fee.energy}").put("energy_available", "0")
        return JSONObject().put("owner", owner).put("to", to).put("asset", asset).put("amount", amount)
            .put("fee_sun", "$feeCap").put("raw_data_hex", TronCodec.hex(transfer.raw)).put("tx_id", transfer.id)
            .put("reference_block_id", TronCodec.hex(reference.id)).put("reference_block_timestamp", reference.timestamp)
            .put("chain", "TRON_MAINNET").put("energy_limit_sun", "${transfer.feeLimit}")
            .put("expires_at", transfer.expiration).put("fee_details", details)
    }

    /** Takes a transfer this service prepared, signed by its owner, and includes it. */
    @Synchronized fun broadcast(request: JSONObject, now: Long): JSONObject {
        val id = request.getString("tx_id")
        val raw = TronCodec.bytes(request.getString("raw_data_hex"))
        val signature = TronCodec.bytes(request.getString("signature"))
        require(TronCodec.hex(TronCodec.sha256(raw)) == id)
        val pending = JSONObject().put("tx_id", id).put("status", "pending")
        if (id in receiptById) return pending
        val transfer = prepared[id] ?: throw TronServiceError(404, JSONObject().put("error", "unknown_transaction"))
        if (transfer.expiration <= now) throw TronServiceError(400, JSONObject().put("error", "transaction_expired"))
        if (TronCodec.signer(TronCodec.bytes(id), signature) != transfer.owner) {
            throw TronServiceError(400, JSONObject().put("error", "bad_signature"))
        }
        include(transfer, now)
        prepared.remove(id)
        return pending
    }

    @Synchronized fun inspect(request: JSONObject, now: Long): JSONObject {
        val id = request.getString("tx_id")
        require(id.matches(Regex("[0-9a-f]{64}")))
        repeat(BLOCKS_PER_STATUS_READ) { seal(now) }
        val receipt = receiptById[id] ?: return JSONObject().put("tx_id", id).put("status", "pending")
        val confirmations = confirmations(receipt)
        return JSONObject().put("tx_id", id).put("status", status(confirmations))
            .put("block_number", receipt.block.number).put("confirmations", confirmations)
            .put("required_confirmations", REQUIRED_CONFIRMATIONS).put("fee_sun", "${receipt.fee}").put("receipt_policy", 1)
    }

    @Synchronized fun transaction(owner: String, id: String, now: Long): JSONObject {
        repeat(BLOCKS_PER_STATUS_READ) { seal(now) }
        val receipt = receiptById[id]?.takeIf { it.transfer.owner == owner || it.transfer.to == owner }
            ?: throw TronServiceError(404, JSONObject().put("error", "unknown_transaction"))
        return JSONObject().put("tx_id", id).put("status", status(confirmations(receipt)))
            .put("block_number", receipt.block.number).put("block_timestamp", receipt.block.timestamp)
            .put("fee_sun", "${receipt.fee}")
    }

    private fun confirmations(receipt: Receipt) =
        minOf(REQUIRED_CONFIRMATIONS.toLong(), blocks.last().number - receipt.block.number + 1).toInt()

    private fun status(confirmations: Int) = if (confirmations >= REQUIRED_CONFIRMATIONS) "confirmed_success" else "pending"

    private fun account(address: String) = accounts.getOrPut(address) { Account() }

    private fun build(owner: String, to: String, asset: String, amount: Long, now: Long): Transfer {
        require(asset in setOf("TRX", "USDT") && amount > 0)
        val reference = blocks.lastOrNull()?.takeIf { now - it.timestamp < 3_000 } ?: seal(now)
        val feeLimit = if (asset == "USDT") USDT_FEE_LIMIT_SUN else 0L
        val expiration = now + LIFETIME_MS
        val raw = TronCodec.rawTransaction(owner, to, asset, amount, feeLimit, reference.id, now, expiration)
        return Transfer(TronCodec.hex(TronCodec.sha256(raw)), raw, owner, to, asset, amount, feeLimit, expiration, reference)
    }

    private fun seal(now: Long): Block {
        val previous = blocks.lastOrNull()
        val number = previous?.number?.plus(1) ?: FIRST_BLOCK
        val timestamp = maxOf(now, previous?.timestamp ?: 0L)
        val hash = TronCodec.sha256(previous?.id ?: ByteArray(32), ByteBuffer.allocate(16).putLong(number).putLong(timestamp).array())
        // A TRON block id: the 8-byte number, then the last 24 bytes of the block hash.
        return Block(number, ByteBuffer.allocate(8).putLong(number).array() + hash.copyOfRange(8, 32), timestamp).also { blocks += it }
    }

    /** Bandwidth from the owner's 600 free daily units, else burnt; a new TRX recipient costs 1 TRX plus 0.1 TRX. */
    private fun fee(transfer: Transfer, now: Long): Fee {
        val owner = account(transfer.owner)
        val day = now / 86_400_000L
        // Free bandwidth here goes back to the full 600 units when the UTC day number changes,
        // while TRON restores used free bandwidth gradually over a 24-hour window.
        if (owner.freeDay != day) { owner.freeDay = day; owner.freeUsed = 0 }
        val free = if (owner.activated) (FREE_BANDWIDTH - owner.freeUsed).coerceAtLeast(0) else 0L
        val recipient = account(transfer.to)
        if (transfer.asset == "TRX" && !recipient.activated) {
            return Fee(ACTIVATION_SUN + NEW_ACCOUNT_BANDWIDTH_SUN, ACTIVATION_SUN, "burn", 0, free)
        }
        // A USDT transfer to a holder rewrites one storage slot; to a new holder it creates one.
        val energy = if (transfer.asset == "TRX") 0L else if (recipient.usdt > 0) 64_285L else 130_285L
        val source = if (free >= transfer.bandwidth) "free" else "burn"
        val bandwidthSun = if (source == "free") 0L else transfer.bandwidth * BANDWIDTH_PRICE_SUN
        return Fee(bandwidthSun + energy * ENERGY_PRICE_SUN, 0, source, energy, free)
    }

    private fun shortfall(transfer: Transfer, fee: Fee): JSONObject? {
        val owner = account(transfer.owner)
        fun funds(asset: String, available: Long, required: Long, feeSun: Long?) = JSONObject().put("error", "insufficient_funds")
            .put("funds", JSONObject().put("asset", asset).put("available_units", "$available").put("required_units", "$required")
                .apply { if (feeSun != null) put("estimated_fee_sun", "$feeSun") })
        return when {
            transfer.asset == "TRX" && owner.trx < transfer.amount + fee.sun -> funds("TRX", owner.trx, transfer.amount + fee.sun, fee.sun)
            transfer.asset == "USDT" && owner.usdt < transfer.amount -> funds("USDT", owner.usdt, transfer.amount, null)
            transfer.asset == "USDT" && owner.trx < fee.sun -> funds("TRX", owner.trx, fee.sun, fee.sun)
            else -> null
        }
    }

    private fun include(transfer: Transfer, now: Long) {
        val fee = fee(transfer, now)
        shortfall(transfer, fee)?.let { throw TronServiceError(400, it) }
        val owner = account(transfer.owner)
        val recipient = account(transfer.to)
        owner.trx -= fee.sun
        if (fee.source == "free") owner.freeUsed += transfer.bandwidth
        if (transfer.asset == "TRX") {
            owner.trx -= transfer.amount; recipient.trx += transfer.amount; recipient.activated = true
        } else {
            owner.usdt -= transfer.amount; recipient.usdt += transfer.amount
        }
        val receipt = Receipt(receipts.size, transfer, seal(now), fee.sun)
        receipts += receipt
        receiptById[transfer.id] = receipt
    }
}
