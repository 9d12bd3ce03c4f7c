package app.ralnotor.wallet.beta

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import standin.TronStandIn

@RunWith(RobolectricTestRunner::class)
class WalletNotificationJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun incomingTransferRaisesANotification() {
        StandInServer.start()
        TronStandIn.reset()
        standin.AndroidKeyStoreStandIn.install()
        // The device is marked secure and notifications are granted before the wallet is restored.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val context = WalletProfileStore(app).context("legacy")
        // Passes every authentication at once by handing the request's own cipher to its success
        // callback.
        val confirm = object : WalletAuthenticator {
            override fun authenticate(request: WalletAuthenticationRequest) = request.onSuccess(request.cipher)
        }
        val owner = WalletSetupController(AndroidEntropyVault(context), WalletPublicMetadataStore(context),
            TrustWalletCoreAdapter(), SecureEntropySource()).run {
            startRestore()
            selectMnemonicWords(12)
            restoreWallet(("abandon ".repeat(11) + "about").toCharArray(), confirm)
            (state as WalletLabState.Ready).descriptor.address
        }
        val sender = TronPublicAddress.canonical("41" + "e5".repeat(20))
        TronStandIn.fund(sender, 100_000_000)
        // As MainActivity.setWalletNotifications turns them on; the job service runs the sync.
        WalletNotifications(context).setWanted(true)
        // This run comes before the transfer. With exactly one notification expected in total,
        // only the transfer made after it is counted, not the funding of the sender.
        WalletNotificationSync(app).run()
        TronStandIn.transfer(sender, owner, "TRX", 2_000_000)
        WalletNotificationSync(app).run()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertEquals(walletText(R.string.receipt_reported_2a444, TronAsset.TRX).resolve(app.resources),
            posted.single().extras.getString(Notification.EXTRA_TITLE))
    }
}
