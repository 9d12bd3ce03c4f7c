package app.ralnotor.wallet.beta

import android.os.Looper
import java.math.BigInteger
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import standin.TronStandIn

@RunWith(RobolectricTestRunner::class)
class WalletReadJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val owner = TronPublicAddress.canonical("41" + "a1".repeat(20))
    private val sender = TronPublicAddress.canonical("41" + "b2".repeat(20))
    private lateinit var reads: WalletReadController

    @Before
    fun start() {
        StandInServer.start()
        TronStandIn.reset()
        // As MainActivity builds it.
        val cache = WalletRateCache(context)
        reads = WalletReadController(cachedRates = cache::read, saveRates = cache::save)
    }

    @After
    fun stop() {
        // Closing first, then zeroing the private until field, ends any cooldown without waiting
        // it out.
        reads.close()
        // The shared cooldown outlives the test while Robolectric's clock starts again.
        TronReadCooldown::class.java.getDeclaredField("until").apply { isAccessible = true }.setLong(TronReadCooldown.shared, 0)
    }

    @Test
    fun balancesAndRatesLoad() {
        // The second amount is what the USDT balance reads back, 7_500_000 units.
        TronStandIn.fund(owner, 25_000_000, 7_500_000)
        reads.watch(owner)
        reads.setForeground(true)
        settle { reads.state.trx.value != null && reads.state.usdt.value != null && reads.state.rates.value != null }
        assertEquals(BigInteger.valueOf(25_000_000), reads.state.trx.value!!.units)
        assertEquals(BigInteger.valueOf(7_500_000), reads.state.usdt.value!!.units)
        val rates = reads.state.rates.value!!
        assertTrue(rates.prices.getValue("TRX").getValue("USD").signum() > 0)
        // The loaded rates are written through, so a fresh cache over the same store reads the
        // same prices.
        assertEquals(rates.prices, WalletRateCache(context).read()!!.prices)
        // Back from the background well within the 30 s throttle, the stale balances are read again.
        settle { !reads.state.loading }
        TronStandIn.fund(owner, 1_000_000)
        reads.setForeground(false)
        reads.setForeground(true)
        settle { !reads.state.trx.stale && !reads.state.loading }
        // 25_000_000 plus the 1_000_000 added while the controller was in the background.
        assertEquals(BigInteger.valueOf(26_000_000), reads.state.trx.value!!.units)
    }

    @Test
    fun historyPagesAndFilters() {
        // Of the 45 TRX transfers below, every tenth (four in all) is 50_000 units, and the rest
        // are just over 1_000_000 and differ from each other.
        TronStandIn.fund(sender, 1_000_000_000, 50_000_000)
        (1..45).forEach { TronStandIn.transfer(sender, owner, "TRX", if (it % 10 == 0) 50_000L else 1_000_000L + it) }
        repeat(3) { TronStandIn.transfer(sender, owner, "USDT", 2_500_000) }
        reads.watch(owner)
        reads.setForeground(true)
        settle { reads.state.trxHistory.value != null && reads.state.usdtHistory.value != null && !reads.state.loading }
        assertEquals(TronAsset.TRX, historyWindow(reads.state.trxHistory, reads.state.usdtHistory, TronAsset.TRX).nextAsset)
        val filter = SmallTransferFilterStore(context).read()
        // Asks for more rows than exist, so the assertions below expect all 45 loaded and no
        // further page.
        reads.loadMore(TronAsset.TRX, minimumRows = 100, visible = { !filter.hides(owner, it) })
        settle { !reads.state.loading }
        val trx = historyWindow(reads.state.trxHistory, reads.state.usdtHistory, TronAsset.TRX)
        assertEquals(45, trx.rows.size)
        assertFalse(trx.hasMore)
        // The filter from a fresh store hides exactly the four 50_000-unit transfers.
        assertEquals(41, trx.rows.count { !filter.hides(owner, it) })
        val usdt = historyWindow(reads.state.trxHistory, reads.state.usdtHistory, TronAsset.USDT).rows
        assertEquals(listOf(TronAsset.USDT), usdt.map { it.asset }.distinct())
        assertEquals(3, usdt.size)
    }

    @Test
    fun rateLimitHaltsReadsUntilTheCooldown() {
        TronStandIn.fund(owner, 5_000_000, 1_000_000)
        // Under this limit the assertions expect the TRX balance read and the USDT balance left
        // null.
        TronStandIn.limitReads(1, 60_000)
        reads.watch(owner)
        reads.setForeground(true)
        settle { !reads.state.loading && reads.state.notice != null }
        assertEquals(walletText(R.string.tron_read_limited), reads.state.notice)
        assertEquals(BigInteger.valueOf(5_000_000), reads.state.trx.value!!.units)
        assertNull(reads.state.usdt.value)
        // The server would answer again, but the app waits out its cooldown.
        TronStandIn.limitReads(600, 60_000)
        reads.refresh(manual = true)
        // Real time lets any background read run before the looper drains, so the checks below see
        // a settled state.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(reads.state.loading)
        assertNull(reads.state.usdt.value)
        assertEquals(walletText(R.string.tron_read_limited), reads.state.notice)
        // Moves the looper clock 61 s, past the 60 s window set above, after which the USDT read
        // goes through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        settle { reads.state.usdt.value != null && !reads.state.loading }
        assertEquals(BigInteger.valueOf(1_000_000), reads.state.usdt.value!!.units)
    }
}

/** Runs the main looper until [done] holds; the app's network answers arrive on threads of their own. */
internal fun settle(done: () -> Boolean) {
    // 30 s of real time in nanoseconds; the check throws once it has passed without done()
    // holding.
    val deadline = System.nanoTime() + 30_000_000_000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.nanoTime() < deadline) { "timed out" }
        // Sleeping lets the network threads post their answers before the looper is idled again.
        Thread.sleep(20)
    }
}
