package app.ralnotor.wallet.beta

import android.content.ClipboardManager
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import standin.CustomTabsStandIn
import standin.OfficeEmv
import standin.PasskeyStandIn
import standin.StandInServer

// The QR payments screen's jobs, each on a phone of its own: the app launched as the launcher does, the screen
// reached through the wallet's QR button, against the Office stand-in.
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
abstract class OfficeScreenTest {
    protected val phone: PhoneScreen by lazy { PhoneScreen() }

    /** The wallet's QR button. */
    protected fun PhoneScreen.openOffice(): PhoneScreen {
        if (activity !is MainActivity) return until("QR payments", "Wallet payments")
        return until("QR payments").tap("QR payments").until("Sign in with your passkey", "Payment settings", "Wallet payments")
    }

    /** The app's process ends and starts again: the process-wide model goes, what the app saved stays. */
    protected fun newProcess() {
        OfficeProcessModelOwner.viewModelStore.clear()
        // The model factory keeps the Application it was first given, as it does for the life of a process.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    /** Waits while the app works (its network calls run on threads of their own) until one of [texts] shows, not busy. */
    protected fun PhoneScreen.until(vararg texts: String): PhoneScreen {
        repeat(200) {
            if (texts.any { shows(it) } && runtime()?.view()?.busy != true) return this
            Thread.sleep(40)
            wait(100)
        }
        error("None of ${texts.toList()} on the screen:\n" + texts().joinToString("\n"))
    }

    private fun runtime(): OfficeRuntime? = OfficeProcessModelOwner.viewModelStore.keys()
        .firstNotNullOfOrNull { (OfficeProcessModelOwner.viewModelStore[it] as? OfficePaymentModel)?.runtime }

    protected fun PhoneScreen.register(): PhoneScreen {
        until("Connect office phone").tap("Connect office phone")
        type("Invitation code", StandInServer.office.invite())
        tap("Create passkey")
        return until("I saved the codes")
    }

    /** Registered, codes put away, identity checked in the browser, details saved, registered for payments. */
    protected fun PhoneScreen.ready(): PhoneScreen {
        register().tap("I saved the codes")
        until("Verify identity").tap("Verify identity")
        until("Start identity verification?").tap("Confirm")
        until("Continue verification").tap("Continue verification")
        until("Add your details to continue.", "Refresh access")
        if (!shows("Add your details to continue.")) tap("Refresh access").until("Add your details to continue.")
        tap("Country of residence").type("Search country", "Viet").tap("Vietnam")
        type("Address", "12 Le Loi").type("City", "Hanoi").type("Postal code", "100000")
        tap("Occupation").tap("Engineer").tap("Save details")
        until("Register for payments").tap("Register for payments")
        return until("Scan QR")
    }

    /** Signed in as the office phone with a device pairing code. */
    protected fun PhoneScreen.pairOfficePhone(): PhoneScreen {
        until("Connect office phone").tap("Connect office phone")
        type("Invitation code", StandInServer.office.invite("KCDEVICE2_"))
        tap("Connect office phone")
        return until("Wallet payments")
    }

    /** The office phone's device registered, if it is not yet, and approved for wallet payments. */
    protected fun PhoneScreen.approveDevice(): PhoneScreen {
        if (until("Scan payment QR", "Open settings").shows("Scan payment QR")) return this
        tap("Open settings").until("Request device approval").tap("Request device approval")
        // The office approves it; the person leaves the screen and comes back, which reads the device again.
        until("Device approval is pending.").back().back()
        return openOffice().until("Scan payment QR")
    }

    protected fun clipboard(): String = RuntimeEnvironment.getApplication()
        .getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
}

/** A merchant payment QR (EMV), with its CRC unless [crc] gives another. */
internal fun emvQr(currency: String, country: String, amount: String?, merchant: String, crc: String? = null): String {
    fun tlv(id: String, value: String) = id + "%02d".format(value.length) + value
    val body = tlv("00", "01") + tlv("01", "12") +
        tlv("38", tlv("00", "A000000727") + tlv("01", tlv("00", "970436") + tlv("01", "0123456789"))) +
        tlv("53", currency) + (amount?.let { tlv("54", it) } ?: "") + tlv("58", country) + tlv("59", merchant) + "6304"
    return body + (crc ?: "%04X".format(OfficeEmv.crc(body)))
}

class OpenAndRestoreSessionTest : OfficeScreenTest() {
    @Test
    fun openAndRestoreSession() {
        phone.launch().openOffice().register().tap("I saved the codes").until("Payment settings").back()
        // The saved session is restored when the screen opens in a new process.
        newProcess()
        phone.openOffice().until("Payment settings")
    }
}

class InviteRegistrationGivesRecoveryKitTest : OfficeScreenTest() {
    @Test
    fun inviteRegistrationGivesRecoveryKit() {
        phone.launch().openOffice().register().tap("Copy recovery kit").until("Recovery kit copied")
        assertTrue(clipboard().startsWith("RalnoTor Recovery Kit\nuserId: "))
        assertTrue(clipboard().lines().drop(3).size >= 8)
        phone.tap("I saved the codes").until("Verify identity")
        assertFalse(phone.shows("Recovery codes"))
    }
}

class SignOutThenPasskeySignInTest : OfficeScreenTest() {
    @Test
    fun signOutThenPasskeySignIn() {
        phone.launch().openOffice().register().tap("I saved the codes")
        phone.until("Payment settings").tap("Payment settings").tap("Sign out")
        phone.until("Sign in with your passkey to use QR payments.").tap("Sign in").until("Payment settings")
    }
}

class RecoverAccountWithNewPasskeyTest : OfficeScreenTest() {
    @Test
    fun recoverAccountWithNewPasskey() {
        phone.launch().openOffice().register().tap("Copy recovery kit")
        val kit = clipboard().lines()
        phone.tap("I saved the codes").until("Payment settings").tap("Payment settings").tap("Sign out")
        // The passkey is lost with the old phone.
        PasskeyStandIn.reset()
        phone.until("Recover account").tap("Recover account")
        phone.type("User ID", kit[1].removePrefix("userId: ")).type("Recovery code", kit[3])
        phone.tap("Recover with new passkey").until("Sign in with your passkey again to finish.")
        phone.tap("I saved the codes").until("Sign in").tap("Sign in").until("Payment settings")
    }
}

class IdentityCheckThenAccountAndCompanyTest : OfficeScreenTest() {
    @Test
    fun identityCheckThenAccountAndCompany() {
        phone.launch().openOffice().ready()
        assertTrue(CustomTabsStandIn.opened.single().startsWith("https://verify.didit.me/session/"))
        // The only account and the only company method are taken; settings name the account.
        phone.tap("Payment settings").until("Sandbox Office")
    }
}

class ScanQuoteReviewAcceptThenHistoryTest : OfficeScreenTest() {
    @Test
    fun scanQuoteReviewAcceptThenHistory() {
        phone.launch().openOffice().ready()
        phone.tap("Scan QR").scan(emvQr("704", "VN", "250000", "PHO HA NOI")).until("Get quote").tap("Get quote")
        phone.until("Review payment").tap("Review payment")
        phone.until("Confirm this payment?").tap("Confirm payment")
        phone.until("Payment pending", "Reconciling")
        phone.tap("History").tap("Check status").until("Order details").tap("Order details")
        phone.until("PHO HA NOI")
    }
}

class OlderScreenStoppingKeepsTheSessionTest : OfficeScreenTest() {
    @Test
    fun olderScreenStoppingKeepsTheSession() {
        phone.launch().openOffice().register().tap("I saved the codes").until("Payment settings")
        val first = phone.activity
        // A second screen opens over the first, which stops.
        val app = RuntimeEnvironment.getApplication()
        app.startActivity(Intent(app, OfficePaymentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        phone.wait(300).until("Payment settings")
        assertTrue(phone.activity !== first)
        assertFalse(phone.shows("Sign in with your passkey to use QR payments."))
        // Back to the first, which takes the screen over again.
        phone.back().until("Payment settings")
        assertTrue(phone.activity === first)
    }
}

class BackClosesOneLayerThenLeavesTest : OfficeScreenTest() {
    @Test
    fun backClosesOneLayerThenLeaves() {
        phone.launch().openOffice().register().tap("I saved the codes").until("Payment settings")
        phone.tap("Payment settings").until("Sign out").back()
        assertFalse(phone.shows("Sign out"))
        phone.tap("History").until("No payments yet.", "Check status").back()
        assertFalse(phone.shows("Check status"))
        phone.back()
        assertTrue(phone.activity is MainActivity)
    }
}

class OfficePhoneDeviceRegistrationTest : OfficeScreenTest() {
    @Test
    fun officePhoneDeviceRegistration() {
        phone.launch().openOffice().pairOfficePhone().until("Register this device to pay with your wallet.")
        phone.approveDevice()
        assertTrue(phone.shows("Thailand"))
    }
}

class PastedQrCheckConfirmThenHistoryTest : OfficeScreenTest() {
    @Test
    fun pastedQrCheckConfirmThenHistory() {
        phone.launch().openOffice().pairOfficePhone().approveDevice()
        phone.type("QR text", emvQr("764", "TH", null, "SIAM NOODLES")).tap("Use this QR").until("QR ready")
        phone.type("Enter amount", "150.00").tap("Check payment").until("Checked")
        assertTrue(phone.shows("SIAM NOODLES"))
        phone.tap("Confirm payment").until("Confirmation saved.", "Payment pending.", "Payment approved.")
        // The provider approves it by the next read.
        phone.tap("View status").until("Payment pending.", "Payment approved.").tap("View status").until("Payment approved.")
        phone.tap("History").until("150.00 THB").tap("View status").until("Payment status")
        phone.until("Payment approved.").tap("Back to history").until("Payment history")
    }
}

class ScannedQrCheckAbandonedTest : OfficeScreenTest() {
    @Test
    fun scannedQrCheckAbandoned() {
        phone.launch().openOffice().pairOfficePhone().approveDevice()
        phone.tap("Scan payment QR").scan(emvQr("764", "TH", "80.00", "SIAM NOODLES")).until("QR ready")
        assertTrue(phone.shows("Fixed amount: 80.00 THB"))
        phone.tap("Check payment").until("Abandon check").tap("Abandon check").until("Check abandoned.")
        assertFalse(phone.shows("Confirm payment"))
        // A THB QR with a wrong CRC is taken here but refused by the service; abandoning it leads to a new payment.
        phone.tap("New payment").type("QR text", emvQr("764", "TH", "80.00", "SIAM NOODLES", crc = "0000")).tap("Use this QR")
        phone.until("QR ready").tap("Check payment").until("Check the amount and try again.")
        phone.tap("Abandon check").until("Check abandoned.").tap("New payment").until("Scan payment QR")
    }
}
