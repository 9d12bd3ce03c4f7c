/*
 * Holds an asset amount as integer units with a decimal scale; checked validates it, and
 * exactDecimal validates before formatting.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal
import java.math.BigInteger

data class OrderMoney(
    val assetId: String,
    val units: String,
    val decimals: Int,
) {
    // Validates asset id, scale and integer units (at most 256 bits); returns this on success.
    fun checked(positive: Boolean = false): OrderMoney = apply {
        require(assetId.matches(ASSET) && decimals in 0..18 && units.matches(UNITS))
        val value = BigInteger(units)
        // The positive flag also rejects zero; UNITS already forbids any sign.
        require(value.bitLength() <= 256 && (!positive || value.signum() > 0))
    }

    /**
     * Example: units "12345" with decimals 2 gives "123.45".
     */
    fun exactDecimal(): String =
        BigDecimal(BigInteger(checked().units), decimals).toPlainString()

    private companion object {
        val ASSET = Regex("[A-Z][A-Z0-9_]{0,31}")
        // Allows up to 78 digits with no leading zeros, so the bit-length check still applies.
        val UNITS = Regex("0|[1-9][0-9]{0,77}")
    }
}
