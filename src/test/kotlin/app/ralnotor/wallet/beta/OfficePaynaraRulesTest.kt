package app.ralnotor.wallet.beta

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Rules the Paynara wallet payment rests on: the terms a QR gives, and the caps an amount must keep.
@RunWith(RobolectricTestRunner::class)
class OfficePaynaraRulesTest {
    @Test
    fun qrTermsNeedTheirCrcForTheMerchantName() {
        val good = emvQr("704", "VN", "250000", "PHO HA NOI")
        val terms = OfficePaynaraTHBProtocol.qrTerms(good)!!
        assertEquals(OfficePaynaraCurrency.VND, terms.currency)
        assertEquals("250000", terms.fixedMinor)
        assertEquals("PHO HA NOI", terms.merchantName)
        // A wrong checksum keeps the terms but not the name; ARS needs a valid one.
        assertNull(OfficePaynaraTHBProtocol.qrTerms(emvQr("704", "VN", "250000", "PHO HA NOI", crc = "0000"))!!.merchantName)
        assertNull(OfficePaynaraTHBProtocol.qrTerms(emvQr("032", "AR", "10.00", "PARRILLA", crc = "0000")))
        assertEquals("1000", OfficePaynaraTHBProtocol.qrTerms(emvQr("032", "AR", "10.00", "PARRILLA"))!!.fixedMinor)
        // A currency not paired with its country is no payment QR.
        assertNull(OfficePaynaraTHBProtocol.qrTerms(emvQr("704", "TH", null, "X")))
    }

    @Test
    fun currencyCapsAndAllowance() {
        assertTrue(OfficePaynaraCurrency.VND.accepts("75000"))
        assertFalse(OfficePaynaraCurrency.VND.accepts("75001"))
        assertFalse(OfficePaynaraCurrency.THB.accepts("0"))
        assertFalse(OfficePaynaraCurrency.ARS.accepts("1"))
        val device = OfficePaynaraDeviceStatus("approved", perPaymentMinor = "5000", remainingMinor = "8000")
        val view = OfficePaynaraTHBView(true, null, null, null, walletFlow = true, device = device)
        assertTrue(view.withinAllowance("5000"))
        assertFalse(view.withinAllowance("5001"))
        // Other currencies count as the whole THB cap against the allowance.
        assertFalse(view.withinAllowance("100", OfficePaynaraCurrency.VND))
        // A device on the office budget pays any positive amount.
        val budget = OfficePaynaraTHBView(true, null, null, null, walletFlow = true, device = OfficePaynaraDeviceStatus("approved", usesOfficeBudget = true))
        assertTrue(budget.withinAllowance("10001"))
        assertFalse(budget.withinAllowance("0"))
    }
}
