/*
 * Lists the supported Paynara currencies, each with a decimal scale, a per-payment cap in minor
 * units, a country label resource and QR country and numeric currency codes.
 */
package app.ralnotor.wallet.beta

enum class OfficePaynaraCurrency(
    val scale: Int,
    val maxMinor: Long?,
    val countryLabel: Int,
    val qrCountry: String,
    val qrCurrency: String,
) {
    /**
     * THB caps at 10_000 minor units, which its scale of 2 makes 100.00 THB.
     */
    THB(2, 10_000, R.string.paynara_country_th, "TH", "764"),
    VND(0, 75_000, R.string.paynara_country_vn, "VN", "704"),
    IDR(0, 500_000, R.string.paynara_country_id, "ID", "360"),
    BRL(2, 1_500, R.string.paynara_country_br, "BR", "986"),
    /**
     * A null cap means accepts always returns false for ARS.
     */
    ARS(2, null, R.string.paynara_country_ar, "AR", "032");

    /**
     * Accepts only whole numbers from 1 to maxMinor: for THB, "10000" passes while "0", "10001"
     * and "1.5" fail.
     */
    fun accepts(units: String): Boolean {
        return (units.toLongOrNull() ?: return false).let { it in 1..(maxMinor ?: return false) }
    }

    /**
     * Other currencies draw the THB cap. VND "50000" yields 10_000, while THB "2500" yields 2500.
     */
    fun budgetUnits(units: String): Long? {
        val amount = units.toLongOrNull() ?: return null
        if (!accepts(units)) return null
        return if (this == THB) amount else THB.maxMinor
    }

    fun display(units: String): String = OfficePaynaraTHBProtocol.moneyDisplay(units, name, scale)
}
