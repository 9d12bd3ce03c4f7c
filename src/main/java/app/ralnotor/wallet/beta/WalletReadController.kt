/*
 * Reads the balances, transfer history and market rates of one watched Tron address and publishes
 * them as a Compose-observable state. Balance and history reads run on one single-thread executor
 * and rate reads on another. Their results come back through handler posts and are applied only
 * while the ticket taken at submit still equals the current generation counter, so cancel() and
 * cancelRates() drop in-flight results just by bumping those counters. Callers must be on the main
 * thread: watch() picks the address, setForeground() gates every read, refresh() and loadMore()
 * share the loading flag, and rates poll on their own timer until close().
 */
package app.ralnotor.wallet.beta

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Every collaborator is a constructor parameter with a default, so the clock, reader, cooldown,
 * handler and executors can be replaced.
 */
internal class WalletReadController(
    private val readerFactory: () -> TronPublicReader = { TronGridReader() },
    private val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime,
    private val cachedRates: () -> MarketSnapshot? = { null },
    private val saveRates: (MarketSnapshot) -> Unit = {},
    private val handler: WalletReadDispatch = AndroidWalletReadDispatch(),
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val ratesExecutor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val readCooldown: TronReadCooldown = TronReadCooldown.shared
) {
    // The cache read is wrapped in runCatching, so a failing cache leaves rates empty instead of
    // throwing from the constructor.
    var state by mutableStateOf(WalletReadState(rates = ReadValue(value = runCatching { cachedRates() }.getOrNull())))
        private set
    // Bumped on every balance or history start and on every cancel(); a delivery whose ticket no
    // longer matches is dropped.
    private var generation = 0L
    private var ratesGeneration = 0L
    private var reader: TronPublicReader? = null
    private var ratesReader: TronPublicReader? = null
    private var request: Future<*>? = null
    private var ratesRequest: Future<*>? = null
    private var foreground = false
    private var closed = false
    private var transferSnapshot: List<String>? = null
    // The single pending retry runnable, or null; scheduleReadRetry() never queues a second one.
    private var readRetry: Runnable? = null
    // Uptime before which no rate read starts; zero allows one at once.
    private var nextRatesAt = 0L
    // Start time of the last full read, used by the 30-second throttle; null lifts the throttle.
    private var lastStartedAt: Long? = null
    private val ratesTick = Runnable { refreshRates() }

    fun watch(address: String?) {
        checkMainThread()
        // Watching the same address again keeps the current results instead of resetting them.
        if (closed || address == state.address) return
        cancel()
        // An address that fails canonicalisation becomes null, which stops rate polling and shows
        // a notice; a null argument clears the address with no notice.
        val canonical = address?.let { runCatching { TronPublicAddress.canonical(it) }.getOrNull() }
        if (canonical == null) cancelRates()
        // Rates belong to no address, so they carry over to the new one.
        val rates = state.rates
        val loading = state.ratesLoading
        state = WalletReadState(
            address = canonical,
            notice = if (address != null && canonical == null) walletText(R.string.could_not_verify_the_saved_public_3df7d) else null,
            rates = rates,
            ratesLoading = loading
        )
        // Clearing the throttle lets the new address read at once, and clearing the snapshot lets
        // its first transfer report be recorded.
        lastStartedAt = null
        transferSnapshot = null
        refresh()
    }
    fun setForeground(value: Boolean) {
        checkMainThread()
        foreground = value
        if (value) refresh() else {
            cancel()
            cancelRates()
            // Balances in the background are marked stale, so values kept from before read as
            // not current on return, and the throttle is cleared so the return reads them again.
            state = state.copy(
                trx = state.trx.copy(stale = true),
                usdt = state.usdt.copy(stale = true)
            )
            lastStartedAt = null
        }
    }

    internal fun transfersChanged(owner: String, entries: List<SubmittedTransfer>) {
        checkMainThread()
        if (closed) return
        val sameOwner = entries.filter { it.owner == owner }
        // Order-independent fingerprint of this owner's submitted transfers.
        val signature = sameOwner
            .map { "${it.id}:${it.status}:${it.blockNumber}:${it.feeKnown}:${it.fee}" }
            .sorted()
        // Reports for another owner, or with an unchanged fingerprint, change nothing.
        if (owner != state.address || signature == transferSnapshot) return
        val previous = transferSnapshot
        transferSnapshot = signature
        state = state.copy(unsettledTransfers = sameOwner.any { !it.terminal })
        // A first report with no transfers only records the snapshot; any later change, or a first
        // non-empty report, forces a fresh read.
        if (previous == null && sameOwner.isEmpty()) return
        cancel()
        state = state.copy(
            trx = state.trx.copy(stale = true),
            usdt = state.usdt.copy(stale = true)
        )
        lastStartedAt = null
        refresh()
    }

    fun refresh(manual: Boolean = false) {
        refreshCycle(manual = manual, allowRetry = true)
    }

    private fun refreshCycle(manual: Boolean, allowRetry: Boolean) {
        checkMainThread()
        // Rates are requested before the foreground and loading checks, so they keep their own
        // schedule even while a balance read is running.
        val owner = state.address ?: return
        refreshRates()
        if (closed || !foreground || state.loading) return
        val cooldownDelay = readCooldown.remainingMillis()
        // The cooldown is shared, so a limit hit elsewhere halts this read too; a read started by
        // a retry passes allowRetry false and schedules no further retry.
        if (cooldownDelay > 0) {
            val busy = TronReadBusyException(cooldownDelay)
            state = state.halted(busy)
            if (allowRetry) scheduleReadRetry(generation, busy)
            return
        }
        val now = elapsedRealtime()
        // At most one full read every 30 seconds.
        lastStartedAt?.let { started ->
            if (now - started < 30_000) {
                if (manual) state = state.copy(
                    notice = walletText(R.string.please_wait_a_few_seconds_before_3f837)
                )
                return
            }
        }
        cancelReadRetry()
        lastStartedAt = now
        state = state.copy(
            loading = true,
            notice = null,
            historyRevision = state.historyRevision + 1,
        )
        // The ticket ties every delivery of this read to the current generation.
        val ticket = ++generation
        val read = readerFactory()
        reader = read
        // The worker reads the TRX balance, the USDT balance, then the first history page of each,
        // delivering each balance as it arrives; the interrupt checks end the work after
        // cancel(true).
        request = executor.submit {
            try {
                val chainBalance = read { read.balance(owner, TronAsset.TRX) }
                deliver(ticket) { it.copy(trx = merge(it.trx, chainBalance)) }
                if (Thread.currentThread().isInterrupted) return@submit
                val token = read { read.balance(owner, TronAsset.USDT) }
                deliver(ticket) { it.copy(usdt = merge(it.usdt, token)) }
                if (Thread.currentThread().isInterrupted) return@submit
                val chainHistory = read {
                    HistoryFeed().append(
                        read.historyPage(owner, TronAsset.TRX),
                        System.currentTimeMillis(), reset = true
                    )
                }
                if (Thread.currentThread().isInterrupted) return@submit
                val tokenHistory = read {
                    HistoryFeed().append(
                        read.historyPage(owner, TronAsset.USDT),
                        System.currentTimeMillis(), reset = true
                    )
                }
                // Both histories are replaced only when both pages succeeded; otherwise the old
                // lists stay and only their errors are updated.
                deliver(ticket) { current ->
                    if (chainHistory.value == null || tokenHistory.value == null) {
                        current.copy(
                            trxHistory = current.trxHistory.copy(error = chainHistory.error),
                            usdtHistory = current.usdtHistory.copy(error = tokenHistory.error)
                        )
                    } else {
                        current.copy(trxHistory = chainHistory.value, usdtHistory = tokenHistory.value)
                    }
                }
            } catch (halt: TronReadHaltedException) {
                // A halt thrown out of read() skips the remaining steps; a busy halt schedules its
                // retry inside the posted update, so only while the ticket is still current.
                deliver(ticket) { current ->
                    if (allowRetry && halt is TronReadBusyException) scheduleReadRetry(ticket, halt)
                    current.halted(halt)
                }
            } finally {
                // Closing the reader and clearing loading run on success, halt or interrupt alike.
                read.close()
                deliver(ticket) { it.copy(loading = false) }
            }
        }
    }

    fun refreshRates() {
        checkMainThread()
        // ratesLoading keeps rate reads from overlapping.
        if (closed || !foreground || state.address == null || state.ratesLoading) return
        // Removing the tick first leaves at most one pending.
        handler.removeCallbacks(ratesTick)
        val delay = nextRatesAt - elapsedRealtime()
        // Called before its time, it only reschedules the tick for the remaining delay.
        if (delay > 0) {
            handler.postDelayed(ratesTick, delay)
            return
        }
        state = state.copy(ratesLoading = true)
        val ticket = ++ratesGeneration
        val read = readerFactory()
        ratesReader = read
        ratesRequest = ratesExecutor.submit {
            // With stopOnReadLimit false, halts and cancellation become error values, and a null
            // snapshot counts as a connection error.
            val result = try { read<MarketSnapshot>(false) { read.rates() ?: throw IOException() } }
            finally { read.close() }
            handler.post {
                // The result is dropped once cancelRates() has bumped the counter or the
                // controller has closed, lost the foreground or lost its address.
                if (closed || !foreground || ratesGeneration != ticket || state.address == null) {
                    return@post
                }
                // On error the cached snapshot's own stale flag is set before merge() attaches the
                // error.
                val current = if (result.error == null) state.rates else {
                    state.rates.copy(value = state.rates.value?.copy(stale = true))
                }
                val accepted = merge(current, result)
                state = state.copy(rates = accepted, ratesLoading = false)
                // Only a freshly read snapshot is saved, and a failing save is ignored.
                result.value?.let { runCatching { saveRates(it) } }
                // An error or a stale snapshot retries after 30 s; a fresh one waits 120 s.
                val delayMillis = when {
                    result.error != null -> 30_000L
                    result.value?.stale == true -> 30_000L
                    else -> 120_000L
                }
                val now = elapsedRealtime()
                nextRatesAt = now + delayMillis
                handler.postDelayed(ratesTick, nextRatesAt - elapsedRealtime())
            }
        }
    }

    private fun cancelRates() {
        // The bump discards any result still in flight; if a read was running, nextRatesAt returns
        // to zero so the next refreshRates() reads at once.
        ratesGeneration++
        handler.removeCallbacks(ratesTick)
        ratesRequest?.cancel(true)
        ratesReader?.close()
        ratesRequest = null
        ratesReader = null
        if (state.ratesLoading) nextRatesAt = 0L
        state = state.copy(ratesLoading = false)
    }

    fun loadMore(
        asset: TronAsset? = null,
        minimumRows: Int = 30,
        visible: (TronTransfer) -> Boolean = { true },
    ) {
        checkMainThread()
        val owner = state.address ?: return
        if (closed || !foreground || state.loading) return
        val cooldownDelay = readCooldown.remainingMillis()
        if (cooldownDelay > 0) {
            state = state.halted(TronReadBusyException(cooldownDelay))
            return
        }
        // Nothing is read when the selected asset has no further page.
        if (historyWindow(state.trxHistory, state.usdtHistory, asset).nextAsset == null) return
        cancelReadRetry()
        state = state.copy(loading = true, notice = null)
        var chain = state.trxHistory
        var token = state.usdtHistory
        // The target is clamped, so 0 becomes 1 and 5000 becomes 2000.
        val need = minimumRows.coerceIn(1, 2_000)
        val ticket = ++generation
        val read = readerFactory()
        reader = read
        request = executor.submit {
            try {
                // Fetch up to six pages until enough visible rows are loaded.
                var pages = 0
                while (!Thread.currentThread().isInterrupted && pages < 6) {
                    val window = historyWindow(chain, token, asset)
                    if (window.rows.count(visible) >= need) break
                    val current = window.nextAsset ?: break
                    val source = if (current == TronAsset.TRX) chain else token
                    val page = read {
                        source.append(
                            read.historyPage(owner, current, source.cursor),
                            System.currentTimeMillis()
                        )
                    }
                    // A failed page keeps the existing feed with its error attached, and the loop
                    // then stops.
                    val updated = page.value ?: source.copy(error = page.error)
                    if (current == TronAsset.TRX) chain = updated else token = updated
                    // Copying into vals gives each posted update a fixed snapshot; the captured
                    // vars would otherwise show later changes from the loop.
                    val nextChain = chain
                    val nextToken = token
                    deliver(ticket) { it.copy(trxHistory = nextChain, usdtHistory = nextToken) }
                    if (page.error != null) break
                    pages++
                }
            } catch (halt: TronReadHaltedException) {
                deliver(ticket) { it.halted(halt) }
            } finally {
                read.close()
                deliver(ticket) { it.copy(loading = false) }
            }
        }
    }


    // Wraps a result with its read time and turns failures into user text; with stopOnReadLimit,
    // halts and cancellation are rethrown to end the whole read.
    private fun <T> read(stopOnReadLimit: Boolean = true, block: () -> T): ReadValue<T> =
        try {
            ReadValue(block(), System.currentTimeMillis())
        } catch (problem: Exception) {
            if (stopOnReadLimit && problem is TronReadHaltedException) throw problem
            if (stopOnReadLimit && problem is CancellationException) throw problem
            ReadValue(
                error = when (problem) {
                    is TronReadException -> problem.userText
                    is IOException -> walletText(R.string.could_not_connect_check_your_internet_88cf5)
                    else -> walletText(R.string.could_not_verify_the_network_response_15ab9)
                }
            )
        }

    // On error the previous value survives, marked with the error and stale = true so it shows
    // as not current.
    private fun <T> merge(previous: ReadValue<T>, next: ReadValue<T>): ReadValue<T> =
        if (next.error == null) next else previous.copy(error = next.error, stale = true)

    // A halt marks every balance and history with its message; balances also turn stale, while
    // history rows are kept.
    private fun WalletReadState.halted(error: TronReadHaltedException): WalletReadState {
        val message = error.userText
        return copy(
            trx = trx.copy(error = message, stale = true),
            usdt = usdt.copy(error = message, stale = true),
            trxHistory = trxHistory.copy(error = message),
            usdtHistory = usdtHistory.copy(error = message),
            notice = message
        )
    }

    // The delay is the largest of the server's retry-after, the shared cooldown and the rest of
    // the throttle; for example 5000, 12000 and 30000 − 10000 give 20000 ms.
    private fun scheduleReadRetry(ticket: Long, busy: TronReadBusyException) {
        if (readRetry != null) return
        val owner = state.address
        val serverDelay = busy.retryAfterMillis
        val cooldownDelay = readCooldown.remainingMillis()
        val scheduled = lastStartedAt?.let { 30_000 - (elapsedRealtime() - it) } ?: 0L
        val delay = maxOf(serverDelay, cooldownDelay, scheduled)
        val retry = object : Runnable {
            override fun run() {
                // The identity check turns a removed or replaced runnable into a no-op.
                if (readRetry !== this) return
                if (closed || !foreground || generation != ticket || state.address != owner || state.loading) {
                    readRetry = null
                    return
                }
                val remaining = readCooldown.remainingMillis()
                // While cooling down it posts itself again and keeps readRetry, so no second retry
                // can be queued.
                if (remaining > 0) {
                    state = state.halted(TronReadBusyException(remaining))
                    handler.postDelayed(this, remaining)
                    return
                }
                readRetry = null
                refreshCycle(manual = false, allowRetry = false)
            }
        }
        readRetry = retry
        handler.postDelayed(retry, delay)
    }

    private fun cancelReadRetry() {
        readRetry?.let(handler::removeCallbacks)
        readRetry = null
    }

    // Updates are posted to the handler and applied only if the controller is open, in the
    // foreground and the ticket is still current.
    private fun deliver(ticket: Long, update: (WalletReadState) -> WalletReadState) {
        handler.post { if (!closed && foreground && generation == ticket) state = update(state) }
    }

    private fun cancel() {
        cancelReadRetry()
        generation++
        request?.cancel(true)
        reader?.close()
        request = null
        reader = null
        // Interrupting a running read lifts the throttle, so it can start again right away.
        if (state.loading) lastStartedAt = null
        state = state.copy(loading = false)
    }

    // Closing cannot be undone: workers are interrupted through shutdownNow(), and every pending
    // handler callback is removed.
    fun close() {
        checkMainThread()
        closed = true
        cancel()
        cancelRates()
        executor.shutdownNow()
        ratesExecutor.shutdownNow()
        handler.removeAll()
    }

    private fun checkMainThread() {
        handler.checkMainThread()
    }

}
