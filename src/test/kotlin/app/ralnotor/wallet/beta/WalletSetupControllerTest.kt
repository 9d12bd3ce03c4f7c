package app.ralnotor.wallet.beta

import android.app.Application
import android.app.KeyguardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletSetupControllerTest {
    private lateinit var app: Application
    private lateinit var profiles: WalletProfileStore

    /** Answers the device confirmation with the cipher it was given, as a successful prompt does. */
    private val confirm = object : WalletAuthenticator {
        override fun authenticate(request: WalletAuthenticationRequest) = request.onSuccess(request.cipher)
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        standin.AndroidKeyStoreStandIn.install()
        // Secure by default; the screen-lock test turns this off to reach the refusal path.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        profiles = WalletProfileStore(app)
    }

    /** Built as MainActivity.loadWallet builds it for a profile. */
    private fun controller(id: String = "legacy"): WalletSetupController {
        val context = profiles.context(id)
        return WalletSetupController(
            vault = AndroidEntropyVault(context),
            metadataStore = WalletPublicMetadataStore(context),
            walletCore = TrustWalletCoreAdapter(),
            entropySource = SecureEntropySource(),
            walletAlreadyAdded = { address -> profiles.details().any { it.id != id && it.address == address } },
        )
    }

    /**
     * Same order each restore test follows: open restore, pick the word count, then submit the
     * characters.
     */
    private fun WalletSetupController.restore(words: Int, phrase: String, authenticator: WalletAuthenticator = confirm) {
        startRestore()
        selectMnemonicWords(words)
        restoreWallet(phrase.toCharArray(), authenticator)
    }

    /**
     * A fresh vault on the profile's context, so this checks what was persisted, not the
     * controller's memory.
     */
    private fun hasVault(id: String = "legacy") = AndroidEntropyVault(profiles.context(id)).hasVault()

    @Test
    fun createdWalletIsReadyOnceBackupWordsAreConfirmed() {
        val wallet = controller()
        wallet.startCreate()
        wallet.selectMnemonicWords(12)
        wallet.createWallet(confirm)
        // Kept because the correct answers are picked from this list by the challenge's indices.
        val words = wallet.backupWordsForDisplay()
        assertEquals(12, words.size)
        wallet.beginBackupVerification()
        val challenge = wallet.state as WalletLabState.VerifyBackup
        // All asked words are wrong, so the same challenge is expected back with only attempt set
        // to 2.
        wallet.verifyBackup(challenge.wordIndices.associateWith { "zoo" })
        assertEquals(challenge.copy(attempt = 2), wallet.state)
        wallet.verifyBackup(challenge.wordIndices.associateWith { words[it] })
        assertEquals(WalletLabState.Ready(challenge.descriptor, backupVerified = true), wallet.state)
        // Read through a new metadata store, so the verified flag must have been written for the
        // profile.
        assertTrue(WalletPublicMetadataStore(profiles.context("legacy")).read()!!.backupVerified)
    }

    @Test
    fun knownPhrasesRestoreToTheirKnownAddresses() {
        val twelve = controller()
        twelve.restore(12, "abandon ".repeat(11) + "about")
        assertEquals("TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH", (twelve.state as WalletLabState.Ready).descriptor.address)
        val twentyFour = controller(profiles.add("Second"))
        // Mixed case, extra spaces and newlines are expected to be normalised before the address
        // is derived.
        twentyFour.restore(24, " Abandon\n".repeat(23) + "ART ")
        assertEquals("TEfhiqsW1SdN44DeHrAWVmbyr8ZbvChrtS", (twentyFour.state as WalletLabState.Ready).descriptor.address)
    }

    @Test
    fun lockedWalletUnlocksAfterConfirmation() {
        val wallet = controller()
        wallet.restore(12, "abandon ".repeat(11) + "about")
        val ready = wallet.state
        wallet.lockWallet()
        assertEquals(WalletLabState.ExistingVaultLocked, wallet.state)
        wallet.unlockExistingVault(confirm)
        assertEquals(ready, wallet.state)
    }

    @Test
    fun phraseIsRevealedAgainFromTheVault() {
        val wallet = controller()
        val phrase = "abandon ".repeat(11) + "about"
        wallet.restore(12, phrase)
        wallet.revealBackup(confirm)
        assertEquals(phrase.split(" "), wallet.backupWordsForDisplay())
    }

    @Test
    fun wrongWordCountIsRefusedAndTheTypedWordsWiped() {
        val wallet = controller()
        // No word count is chosen, and the refusal's argument shows 24 words are then expected, so
        // twelve words fail.
        wallet.startRestore()
        val typed = ("abandon ".repeat(11) + "about").toCharArray()
        wallet.restoreWallet(typed, confirm)
        assertEquals(WalletLabState.Restore(walletText(R.string.enter_all_words_or_select_the_4535f, 24)), wallet.state)
        // The typed characters are expected to be zeroed even though the phrase was refused.
        assertTrue(typed.all { it == '\u0000' })
        assertFalse(hasVault())
    }

    @Test
    fun invalidPhraseIsRefused() {
        val wallet = controller()
        // Twelve words that the controller is expected to refuse as not forming a valid phrase.
        wallet.restore(12, "abandon ".repeat(12).trim())
        assertEquals(WalletLabState.Restore(walletText(R.string.these_words_do_not_form_a_482a2, 12)), wallet.state)
        assertFalse(hasVault())
    }

    @Test
    fun withoutScreenLockNothingIsCreatedOrRestored() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        val wallet = controller()
        wallet.restore(12, "abandon ".repeat(11) + "about")
        val refusal = walletText(R.string.set_a_screen_pin_password_or_b090d)
        assertEquals(WalletLabState.Restore(refusal, protectionError = true), wallet.state)
        // Tried without choosing a word count; the screen-lock refusal comes back as the Safety
        // state plus the same notice.
        wallet.startCreate()
        wallet.createWallet(confirm)
        assertEquals(WalletLabState.Safety, wallet.state)
        assertEquals(refusal, wallet.notice)
        assertFalse(hasVault())
    }

    @Test
    fun cancelledConfirmationWritesNoVaultAndMayBeRetried() {
        val cancelled = walletText(R.string.device_confirmation_cancelled_811e5)
        val wallet = controller()
        wallet.restore(12, "abandon ".repeat(11) + "about", object : WalletAuthenticator {
            override fun authenticate(request: WalletAuthenticationRequest) = request.onFailure(cancelled)
        })
        assertEquals(WalletLabState.Restore(cancelled, protectionError = true), wallet.state)
        assertFalse(hasVault())
        // The Restore state left by the cancellation accepts a second restoreWallet directly, with
        // the 12-word choice still in place.
        wallet.restoreWallet(("abandon ".repeat(11) + "about").toCharArray(), confirm)
        assertTrue(wallet.state is WalletLabState.Ready)
    }

    @Test
    fun walletAlreadyInAnotherProfileIsRefused() {
        controller().restore(12, "abandon ".repeat(11) + "about")
        val second = profiles.add("Second")
        val wallet = controller(second)
        // Same phrase as the legacy profile, so the same address, which walletAlreadyAdded finds
        // in the other profile.
        wallet.restore(12, "abandon ".repeat(11) + "about")
        assertEquals(WalletLabState.Restore(walletText(R.string.this_wallet_is_already_added_switch_47f04)), wallet.state)
        assertFalse(hasVault(second))
        // The refusal must leave the first profile still marked protected.
        assertTrue(profiles.details().single { it.id == "legacy" }.protected)
    }

    @Test
    fun profileNamesAreCheckedAndTheIndexIsSharedByProfileContexts() {
        val id = profiles.add("  Savings  ")
        val fromProfile = WalletProfileStore(profiles.context(id))
        // A store built on a profile's context sees the same index. The legacy profile appears
        // first as Wallet 1, and the added name is trimmed.
        assertEquals(listOf("Wallet 1", "Savings"), fromProfile.read().profiles.map { it.name })
        assertThrows(IllegalArgumentException::class.java) { fromProfile.rename(id, "x".repeat(33)) }
        assertThrows(IllegalArgumentException::class.java) { fromProfile.rename(id, " \t ") }
        assertThrows(IllegalArgumentException::class.java) { profiles.context("../$id") }
    }
}
