/*
 * Holds QR payment terms; fixedInput turns minor units into a plain decimal, so "12345" at scale 2
 * gives "123.45", and null stays null.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal

data class OfficePaynaraQrTerms(
    val currency: OfficePaynaraCurrency,
    val fixedMinor: String?,
    val merchantName: String? = null,
) {
    val fixedInput: String?
        get() = fixedMinor?.let {
            BigDecimal(it)
                .movePointLeft(currency.scale)
                .toPlainString()
        }
}
