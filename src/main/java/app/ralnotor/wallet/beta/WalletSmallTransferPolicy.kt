/*
 * Turns a typed amount into an integer scaled by a million, or returns null when the amount is
 * malformed.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal
import java.math.BigInteger

internal fun smallTransferThreshold(input: String): BigInteger? {
    val normalized = input.replace(',', '.').removeSuffix(".")
    if (!normalized.matches(Regex("(?:0|[1-9][0-9]{0,12})(?:\\.[0-9]{1,6})?"))) return null
    // For example, "1,5" becomes "1.5" and then 1500000.
    return runCatching { BigDecimal(normalized).movePointRight(6).toBigIntegerExact() }.getOrNull()
}
