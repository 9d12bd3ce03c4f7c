package app.ralnotor.wallet.beta

import android.os.Looper
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreStandIn
import standin.StandInServer

/** The Office jobs through OfficeRuntime as OfficePaymentModel builds it, against the Office stand-in. */
@RunWith(RobolectricTestRunner::class)
class OfficeRuntimeTest {
    private lateinit var runtime: OfficeRuntime

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
        start()
    }

    @After
    fun tearDown() = runtime.close()

    /** Opens the payments screen's runtime, as a new start of the app does. */
    private fun start() {
        runtime = requireNotNull(OfficePaymentModel(RuntimeEnvironment.getApplication()).runtime)
        runtime.resume()
        await { it.sessionRestore == OfficeSessionRestore.IDLE }
    }

    /** Waits for the worker to settle in a view that passes [done]. */
    private fun await(done: (OfficeView) -> Boolean): OfficeView {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val view = runtime.view()
            if (!view.busy && done(view)) return view
            Thread.sleep(20)
        }
        throw AssertionError("Office view did not settle: ${runtime.view().message}")
    }

    private val profile: OObject get() = requireNotNull(runtime.profileView()?.profile)

    /** A WebAuthn creation answer from a software key, as a passkey provider returns it. */
    private fun passkey(options: String): String {
        val challenge = (OfficeJson.parse(options.toByteArray()) as OObject).string("challenge")
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val client = b64.encodeToString("""{"type":"webauthn.create","challenge":"$challenge","origin":"android:apk-key-hash:test"}""".toByteArray())
        val id = b64.encodeToString(UUID.randomUUID().toString().toByteArray())
        return """{"id":"$id","rawId":"$id","type":"public-key","response":{"clientDataJSON":"$client","publicKey":"${b64.encodeToString(key.public.encoded)}"}}"""
    }

    /** Registers a new office user by invite and passkey, and puts the recovery kit away. */
    private fun register(): OfficeView {
        var challenge: OfficeChallenge? = null
        runtime.startRegistration(StandInServer.office.invite()) { challenge = it }
        await { challenge != null }
        val ticket = requireNotNull(runtime.beginCredentialWindow(requireNotNull(challenge)))
        assertTrue(runtime.credentialResult(ticket, passkey(challenge!!.options)))
        assertTrue(await { it.recoveryKit != null }.recoveryKit!!.codes.isNotEmpty())
        runtime.acknowledgeRecoveryCodes()
        return await { it.signedIn && runtime.profileView()?.profile != null }
    }

    /**
     * A registered user made ready to pay from the office treasury: identity check, address and
     * occupation, payment customer; the office's funding context then loads.
     */
    private fun ready(): OfficeView {
        register()
        runtime.reviewDiditCreate()
        runtime.confirmDiditCreate(requireNotNull(await { it.didit?.consent != null }.didit!!.consent))
        await { it.didit?.hasAttempt == true }
        // The stand-in's hosted check moves on at each read: as the page opens, and after the person is back.
        repeat(2) { runtime.readDidit(); await { true } }
        assertEquals(OfficeDiditUiState.APPROVED, runtime.view().didit?.state)
        runtime.refreshProfile()
        await { runtime.profileView()!!.occupations.isNotEmpty() }
        runtime.saveProfileDetails(QrProfileDetails("DE", "Hauptstrasse 1", "", "Berlin", "10115", "OCC3"))
        await { profile.strings("missingFields").isEmpty() }
        runtime.registerPaymentCustomer()
        await { profile.string("registrationStatus") == "confirmed" }
        runtime.refreshProfile()
        return await { it.choice != null }
    }

    @Test
    fun deviceKeySignIn() {
        runtime.startDeviceKeyLogin(StandInServer.office.invite("KCDEVICE2_"))
        val view = await { it.signedIn }
        assertTrue(view.deviceKey)
        assertEquals("pending_control", view.officeAccess)
        // The Paynara device of this installation is read right after sign-in.
        assertEquals("unregistered", runtime.paynaraView()?.device?.status)
    }

    @Test
    fun accountsAndProfile() {
        // Reading the accounts confirms the session at /me, where the office grants access.
        assertEquals("authorized", register().officeAccess)
        val view = requireNotNull(runtime.profileView())
        assertEquals(view.accounts.single().string("accountId"), profile.string("accountId"))
        assertEquals("not_started", profile.string("kycStatus"))
        assertEquals(listOf("residenceCountry", "addressLine1", "city", "postalCode", "occupation"), profile.strings("missingFields"))
    }

    @Test
    fun contextAndCompanyChoice() {
        val view = ready()
        // The one choice the profile lets this person prepare with is taken.
        val choice = requireNotNull(view.choice)
        assertEquals(view.context!!.objects("choices"), listOf(choice))
        runtime.choose(choice.string("contextRef"))
        assertEquals(choice, runtime.view().choice)
        val company = requireNotNull(runtime.companyPresentation(choice))
        assertEquals(choice.string("organizationLabel"), company.organizationLabel)
        assertTrue(company.usable(runtime.clockNow()))
    }

    @Test
    fun resolveQuoteRequoteAccept() {
        ready()
        runtime.resolve(VIETQR)
        val resolved = await { it.intent?.snapshot?.string("status") == "resolved" }
        assertEquals("NGUYEN VAN A", resolved.intent!!.snapshot!!.obj("resolution").obj("recipient").string("name"))
        runtime.quote("", "NGUYEN VAN A", resolved.intent)
        val quoted = await { it.intent?.snapshot?.string("kind") == "order" }
        val order = quoted.intent!!.snapshot!!.obj("order")
        assertEquals(officeObject("assetId" to OString("VND"), "units" to OString("50000"), "decimals" to ONumber("0")), order.obj("quote").obj("payee"))
        // A requote continues the same order from the quoted snapshot.
        runtime.refresh("", "NGUYEN VAN A", quoted.intent)
        val requoted = await { it.intent?.kind == "refresh" && it.intent?.snapshot != null }
        assertEquals(order.string("id"), requoted.intent!!.orderId)
        assertEquals("refresh", requoted.intent!!.snapshot!!.obj("order").obj("quoteUpdate").string("kind"))
        runtime.prepareReview(requireNotNull(requoted.intent))
        val ticket = requireNotNull(await { it.financial?.confirmation != null }.financial!!.confirmation)
        assertEquals(order.string("id"), ticket.order.string("id"))
        assertNotEquals(order.obj("quote").string("id"), ticket.order.obj("quote").string("id"))
        runtime.confirmAccept(ticket)
        val accepted = await { it.intent!!.snapshot!!.obj("order")["acceptedAt"] != ONull }.intent!!.snapshot!!.obj("order")
        assertEquals("consumed", accepted.obj("quote").string("status"))
        assertEquals(order.obj("quote").obj("companyMaxCost"), accepted.obj("treasury").obj("reservation").obj("amount"))
    }

    @Test
    fun recoverSavedOperation() {
        ready()
        runtime.resolve(VIETQR)
        val saved = requireNotNull(await { it.intent?.snapshot?.string("status") == "resolved" }.intent)
        runtime.close()
        // After a new start the session and the saved operation come back from this phone.
        start()
        assertTrue(await { it.signedIn && it.recoverable.any { row -> row.localId == saved.localId } }.intent == null)
        runtime.recover(saved.localId)
        val read = requireNotNull(await { it.intent?.localId == saved.localId && it.message.startsWith("QR resolution") }.intent)
        assertEquals(saved.snapshot, read.snapshot)
        assertNotEquals(saved.version, read.version)
    }

    @Test
    fun signOut() {
        register()
        runtime.logout()
        assertFalse(runtime.view().signedIn)
        runtime.close()
        // The saved sign-in is gone: a new start stays signed out.
        start()
        assertFalse(runtime.view().signedIn)
        assertFalse(runtime.view().authFailed)
    }

    private companion object {
        /** A VietQR for 50 000 VND to NGUYEN VAN A, CRC included. */
        const val VIETQR = "00020101021238570010A00000072701270006970436011300110012345670208QRIBFTTA53037045405500005802VN5912NGUYEN VAN A6006HA NOI63046FF4"
    }
}
