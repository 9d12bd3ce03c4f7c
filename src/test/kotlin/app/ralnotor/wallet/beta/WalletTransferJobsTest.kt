package app.ralnotor.wallet.beta

import android.app.KeyguardManager
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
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
class WalletTransferJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fixed recipient address built from hex.
     */
    private val recipient = TronPublicAddress.canonical("41" + "c3".repeat(20))
    private lateinit var owner: String
    private lateinit var transfers: WalletTransferController
    private var clockSkew = 0L

    /** Answers the device confirmation with the cipher it was given, as a successful prompt does. */
    private val confirm = object : WalletAuthenticator {
        override fun authenticate(request: WalletAuthenticationRequest) = request.onSuccess(request.cipher)
    }

    @Before
    fun start() {
        StandInServer.start()
        TronStandIn.reset()
        standin.AndroidKeyStoreStandIn.install()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val context = WalletProfileStore(app).context("legacy")
        val vault = AndroidEntropyVault(context)
        val core = TrustWalletCoreAdapter()
        // Restores a known phrase only to learn the owner's address for funding and sending.
        WalletSetupController(vault, WalletPublicMetadataStore(context), core, SecureEntropySource()).apply {
            startRestore()
            selectMnemonicWords(12)
            restoreWallet(("abandon ".repeat(11) + "about").toCharArray(), confirm)
            owner = (state as WalletLabState.Ready).descriptor.address
        }
        TronStandIn.fund(owner, 50_000_000, 10_000_000)
        // As MainActivity builds it; the inspection clock is moved on instead of waiting 8 s.
        transfers = WalletTransferController(context = context, core = core, vault = vault,
            inspectionClock = { System.currentTimeMillis() + clockSkew })
    }

    @After
    fun stop() = transfers.close()

    @Test
    fun trxAndUsdtSendsGoFromDraftToConfirmed() {
        for ((asset, amount) in listOf(TronAsset.TRX to "1.5", TronAsset.USDT to "2.25")) {
            val draft = transfers.newDraft(owner)!!
            transfers.prepare(owner, recipient, asset, amount, backupVerified = true, draft.revision, draft.separateFrom.toSet())
            settle { !transfers.sendingBusy }
            assertNull(transfers.notice)
            // The previewed intent must carry the same base units that transferAmountUnits
            // computes for the typed amount.
            assertEquals(transferAmountUnits(amount), transfers.preview!!.intent.amountUnits)
            transfers.confirm(confirm)
            settle { !transfers.sendingBusy }
            val sent = transfers.submitted.first()
            assertEquals(listOf(asset.name, "pending"), listOf(sent.asset, sent.status))
            repeat(2) {
                // Each round moves both the clock offset and the main looper on by 9 s, past the 8
                // s spacing, so nextInspection yields a job. Two inspections are expected to reach
                // confirmed_success.
                clockSkew += 9_000
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
                transfers.checkStatus(transfers.nextInspection(owner)!!, manual = false)
                settle { transfers.checkingId == null }
            }
            val done = transfers.submitted.first { it.id == sent.id }
            assertEquals("confirmed_success", done.status)
            assertTrue(done.terminal)
            // Once the transfer is terminal, the owner has no pending transfer left.
            assertNull(transfers.pending(owner))
        }
    }

    @Test
    fun tamperedPrepareIsRefusedByTheVerifier() {
        TronStandIn.redirectNextPrepare(TronPublicAddress.canonical("41" + "d4".repeat(20)))
        transfers.prepare(owner, recipient, TronAsset.TRX, "1", backupVerified = true)
        settle { !transfers.sendingBusy }
        assertNull(transfers.preview)
        assertEquals(walletText(R.string.could_not_verify_the_transfer_check_3dc53), transfers.notice)
    }
}
