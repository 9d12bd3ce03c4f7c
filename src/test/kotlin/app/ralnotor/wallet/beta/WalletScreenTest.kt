package app.ralnotor.wallet.beta

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.TronStandIn

/** The wallet's jobs through MainActivity, as a person does them on the phone. */
@RunWith(RobolectricTestRunner::class)
abstract class WalletScreenTest {
    /**
     * Eleven "abandon" and a final "about" make a valid BIP-39 English phrase. Twelve "abandon" do
     * not, because the checksum fails, and RestoreRefusesAPhraseOfWrongWordsTest builds that
     * phrase.
     */
    protected val phrase = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"

    @Before
    fun emptyChain() = TronStandIn.reset()

    /**
     * On failure the message lists every text on screen, one per line.
     */
    protected fun PhoneScreen.assertShows(text: String) = assertTrue("\"$text\" not on:\n" + texts().joinToString("\n"), shows(text))

    /** Network answers arrive on the app's own threads: lets the phone run until [text] shows, up to 20 s. */
    protected fun PhoneScreen.waitFor(text: String): PhoneScreen {
        // 20 s of real time; each turn calls wait(200) on the phone and then sleeps 20 ms of real
        // time.
        val end = System.nanoTime() + 20_000_000_000L
        while (!shows(text) && System.nanoTime() < end) {
            wait(200)
            Thread.sleep(20)
        }
        // Checks again after the loop so a timeout fails with the screen's texts in the message.
        assertShows(text)
        return this
    }

    /** Creates a 12-word wallet up to its backup words and returns them in order. */
    protected fun PhoneScreen.createWallet(): List<String> {
        tap("Create new wallet")
        tap("I understand that lost words cannot be recovered")
        tap("I will save all words")
        tap("12 words")
        tap("Confirm and create")
        tap("Show words")
        // Keeps only lines shaped like "3. word" and takes the word, relying on texts() listing
        // them in number order.
        return texts().mapNotNull { Regex("^\\d+\\. ([a-z]+)$").find(it)?.groupValues?.get(1) }
    }

    /**
     * Picks the 12-word length first, then types the phrase, which defaults to the valid one.
     */
    protected fun PhoneScreen.restoreWallet(words: String = phrase): PhoneScreen {
        tap("12 words")
        type("Recovery phrase", words)
        return tap("Restore and protect")
    }

    /** The wallet's own address, as Home shows it under Receive. */
    protected fun PhoneScreen.address(): String = texts().first { it.matches(Regex("T[1-9A-HJ-NP-Za-km-z]{33}")) }

    // The window is secure from the start; it is opened up only after an open screen has been drawn, which
    // Robolectric's drawing does not report, so only the secret screens' side is checked here.
}

// Each job runs on a phone of its own (a JVM per test class): Compose keeps state in statics across tests.
class CreateBackUpVerifyThenHomeTest : WalletScreenTest() {
    @Test
    fun createBackUpVerifyThenHome() {
        val phone = PhoneScreen().launch()
        val words = phone.createWallet()
        assertEquals(12, words.size)
        phone.tap("I wrote them down")
        // Numbers from the "Word n" labels, deduplicated. Three are asked and each is 1-based,
        // hence words[it - 1].
        val asked = phone.texts().mapNotNull { Regex("Word (\\d+)").find(it)?.groupValues?.get(1)?.toInt() }.distinct()
        assertEquals(3, asked.size)
        asked.forEach { phone.type("Word $it", words[it - 1]) }
        phone.tap("Verify recovery")
        phone.assertShows("Recovery phrase verified.")
        phone.assertShows("Your assets")
        assertFalse(phone.shows("Backup not completed"))
    }
}

class WrongWordAsksAgainTest : WalletScreenTest() {
    @Test
    fun wrongWordAsksAgain() {
        val phone = PhoneScreen().launch()
        val words = phone.createWallet()
        phone.tap("I wrote them down")
        val asked = phone.texts().mapNotNull { Regex("Word (\\d+)").find(it)?.groupValues?.get(1)?.toInt() }.distinct()
        // Only the first asked word is wrong: words[it % 12] is the next word of the phrase, or
        // the first word when it is 12.
        asked.forEach { phone.type("Word $it", if (it == asked.first()) words[it % 12] else words[it - 1]) }
        phone.tap("Verify recovery")
        phone.assertShows("One or more words do not match.")
        phone.assertShows("Verify again")
        assertFalse(phone.shows("Your assets"))
    }
}

class RestoreFromPhraseTest : WalletScreenTest() {
    @Test
    fun restoreFromPhrase() {
        val phone = PhoneScreen().launch()
        phone.tap("Restore wallet")
        phone.restoreWallet()
        phone.assertShows("Wallet restored and protected on this phone.")
        phone.assertShows("Your assets")
        assertTrue(phone.address().startsWith("T"))
    }
}

class RestoreRefusesAPhraseOfWrongWordsTest : WalletScreenTest() {
    @Test
    fun restoreRefusesAPhraseOfWrongWords() {
        val phone = PhoneScreen().launch()
        phone.tap("Restore wallet")
        phone.restoreWallet(phrase.replace("about", "abandon"))
        phone.assertShows("Restore wallet")
        assertFalse(phone.shows("Your assets"))
    }
}

class LockAndUnlockTest : WalletScreenTest() {
    @Test
    fun lockAndUnlock() {
        val phone = PhoneScreen().launch()
        phone.createWallet()
        // Skipping the backup leaves Home marked "Backup not completed".
        phone.tap("I will do this later")
        phone.assertShows("Backup not completed")
        phone.tap("Profile")
        phone.tap("Lock wallet")
        phone.assertShows("Welcome back")
        phone.tap("Unlock wallet")
        phone.assertShows("Your assets")
    }
}

class AddSwitchRenameAndRemoveWalletsTest : WalletScreenTest() {
    @Test
    fun addSwitchRenameAndRemoveWallets() {
        val phone = PhoneScreen().launch()
        phone.createWallet()
        phone.tap("I will do this later")
        // Add a second wallet by importing a phrase.
        phone.tap("Wallet 1")
        // Reached by tapping the current wallet's name; the same list serves import, switch,
        // rename and remove below.
        phone.tap("Import wallet")
        phone.tap("Continue")
        phone.restoreWallet()
        // The imported phrase becomes the second wallet and is the one shown.
        phone.assertShows("Wallet 2")
        // Switch back: the first wallet opens locked.
        phone.tap("Wallet 2")
        phone.tap("Wallet 1")
        phone.assertShows("Welcome back")
        phone.tap("Unlock wallet")
        // Rename it.
        phone.tap("Wallet 1")
        phone.tap("Rename current wallet")
        phone.type("Wallet name", "Savings")
        phone.tap("Save")
        phone.assertShows("Savings")
        // Remove it; the other wallet is left.
        phone.tap("Savings")
        phone.tap("Remove current wallet")
        phone.tap("I have saved this wallet's recovery phrase")
        phone.tap("Remove")
        phone.assertShows("Wallet 2")
        phone.tap("Wallet 2")
        // The list, opened again from Wallet 2, no longer holds the removed wallet.
        assertFalse(phone.shows("Savings"))
    }
}

class ChangeLanguageTest : WalletScreenTest() {
    @Test
    fun changeLanguage() {
        val phone = PhoneScreen().launch()
        phone.tap("Restore wallet")
        phone.restoreWallet()
        phone.tap("Profile")
        phone.tap("Language")
        phone.tap("Russian")
        // After picking Russian, the language row, the back button and the Profile title all show
        // in Russian.
        phone.assertShows("Русский")
        phone.tap("Назад")
        phone.assertShows("Профиль")
    }
}

class SendTrxTest : WalletScreenTest() {
    @Test
    fun sendTrx() {
        val phone = PhoneScreen().launch()
        phone.tap("Restore wallet")
        phone.restoreWallet()
        val address = phone.address()
        // 50_000_000 units appear as 50 TRX once read.
        TronStandIn.fund(address, 50_000_000)
        // A refresh reads again once 30 s have passed since the last read.
        phone.wait(31_000).waitFor("Refresh").tap("Refresh").waitFor("50 TRX")
        val recipient = TronPublicAddress.canonical("41" + "22".repeat(20))
        phone.tap("Send")
        phone.type("Recipient address", recipient)
        phone.type("Amount", "1.5")
        phone.tap("Continue to review").waitFor("Review transfer")
        phone.assertShows(recipient)
        phone.tap("Confirm send").waitFor("Transfer")
        // The wallet checks the result by itself while it is open; the stand-in chain reports the
        // transfer final on its second status read.
        phone.waitFor("Success reported")
        phone.tap("Done")
        phone.wait(31_000).waitFor("Refresh").tap("Refresh").waitFor("47.4 TRX")
    }
}

class ActivityListsAReceivedTransferTest : WalletScreenTest() {
    @Test
    fun activityListsAReceivedTransfer() {
        val phone = PhoneScreen().launch()
        phone.tap("Restore wallet")
        phone.restoreWallet()
        val address = phone.address()
        val sender = TronPublicAddress.canonical("41" + "33".repeat(20))
        TronStandIn.fund(sender, 100_000_000)
        TronStandIn.transfer(sender, address, "TRX", 7_000_000)
        phone.tap("Activity")
        // 7_000_000 units show as "+7 TRX", and opening that row shows the sender's address.
        phone.wait(31_000).waitFor("Refresh").tap("Refresh").waitFor("+7 TRX")
        phone.tap("+7 TRX")
        phone.assertShows(sender)
    }
}

class NotificationTapOpensActivityOnceTest : WalletScreenTest() {
    @Test
    fun notificationTapOpensActivityOnce() {
        val phone = PhoneScreen().launch()
        phone.tap("Restore wallet")
        phone.restoreWallet()
        val sender = TronPublicAddress.canonical("41" + "33".repeat(20))
        TronStandIn.fund(sender, 100_000_000)
        TronStandIn.transfer(sender, phone.address(), "TRX", 7_000_000)
        // The open app syncs every 30 s and posts the receipt as a notification.
        val end = System.nanoTime() + 60_000_000_000L
        // Up to 60 s of real time, one wait(1_000) per turn, until a posted notification mentions
        // the receipt.
        while (phone.news().none { "receipt of 7 TRX" in it } && System.nanoTime() < end) phone.wait(1_000).also { Thread.sleep(20) }
        phone.tap("receipt of 7 TRX").waitFor("Show small transfers")
        // Locking and unlocking must land on Home, not back on the Activity screen the
        // notification opened.
        phone.tap("Home").tap("Profile").tap("Lock wallet").tap("Unlock wallet")
        phone.assertShows("Your assets")
        assertFalse(phone.shows("Show small transfers"))
    }
}

class SettingsCurrencyAndSmallTransfersTest : WalletScreenTest() {
    @Test
    fun settingsCurrencyAndSmallTransfers() {
        val phone = PhoneScreen().launch()
        phone.tap("Restore wallet")
        phone.restoreWallet()
        phone.tap("Profile")
        phone.tap("Display currency")
        phone.tap("EUR")
        phone.assertShows("EUR")
        phone.tap("Small transfer settings")
        phone.type("Hide incoming TRX below", "2")
        phone.tap("Save changes")
        // Only the TRX threshold was typed here; the USDT part of the summary reads 0.01 without
        // being changed.
        phone.assertShows("Hide below 2 TRX / 0.01 USDT")
    }
}

class SecretScreensAreSecureAndHideTheQrEntryTest : WalletScreenTest() {
    @Test
    fun secretScreensAreSecureAndHideTheQrEntry() {
        val phone = PhoneScreen().launch()
        // Kotlin ranks the named infix "and" above "!=", so this tests (flags and FLAG_SECURE) !=
        // 0.
        fun secure() = phone.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        phone.assertShows("QR payments")
        phone.tap("Restore wallet")
        // The restore screen sets FLAG_SECURE and hides the QR payments entry, and going back
        // shows the entry again.
        assertTrue(secure())
        assertFalse(phone.shows("QR payments"))
        phone.tap("Back")
        phone.assertShows("QR payments")
        phone.createWallet()
        // The backup words screen is secure too, and skipping the backup brings the QR entry back.
        assertTrue(secure())
        assertFalse(phone.shows("QR payments"))
        phone.tap("I will do this later")
        phone.assertShows("QR payments")
    }
}
