/*
 * Formats an amount object as text followed by its asset id.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal
import java.math.RoundingMode

internal fun exactMoneyDisplay(value: OObject): String =
    BigDecimal(units(value), value.number("decimals").toInt()).stripTrailingZeros().toPlainString() +
        " " + value.string("assetId")

internal fun moneyDisplay(value: OObject, usdDecimals: Int = 6, roundUp: Boolean = false): String {
    val exact = BigDecimal(units(value), value.number("decimals").toInt())
    if (value.string("assetId") != "USD") return exactMoneyDisplay(value)
    require(usdDecimals in 2..6)
    val rounded = exact.setScale(
        usdDecimals,
        if (roundUp) RoundingMode.CEILING else RoundingMode.HALF_UP
    )
    // Only a positive amount that rounds down to zero gets the "<" form: 0.0000004 at 6 places
    // gives "<0.000001 USD".
    if (!roundUp && exact.signum() > 0 && rounded.signum() == 0) {
        return "<${BigDecimal.ONE.movePointLeft(usdDecimals).toPlainString()} USD"
    }
    val trimmed = rounded.stripTrailingZeros()
    // At least two places are always shown, so an exact 1.5 gives "1.50 USD" without "≈".
    val scale = maxOf(2, trimmed.scale())
    val prefix = if (exact.compareTo(rounded) == 0) "" else "≈"
    return prefix + trimmed.setScale(scale).toPlainString() + " USD"
}
