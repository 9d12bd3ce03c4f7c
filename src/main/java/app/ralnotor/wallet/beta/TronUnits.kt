package app.ralnotor.wallet.beta

import java.math.BigDecimal
import java.math.BigInteger

/** A non-negative decimal integer of base units; signs, points, exponents and blanks throw. */
fun parseUnits(value: String): BigInteger {
    require(value.matches(Regex("0|[1-9][0-9]{0,77}"))) { "Invalid amount" }
    return BigInteger(value)
}

@JvmName("parseUnitsOf")
fun String.parseUnits(): BigInteger = parseUnits(this)

/** Six-decimal base units as plain, locale-independent text: 1500000 gives "1.5". */
fun tokenAmount(units: BigInteger): String = BigDecimal(units, 6).stripTrailingZeros().toPlainString()

@JvmName("tokenAmountOf")
fun BigInteger.tokenAmount(): String = tokenAmount(this)
