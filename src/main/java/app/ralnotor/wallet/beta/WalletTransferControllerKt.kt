@file:JvmName("WalletTransferControllerKt")

package app.ralnotor.wallet.beta

import java.math.BigDecimal

/**
 * The result is in millionths as a decimal string: "1,5" gives "1500000". Throws for zero or
 * malformed input.
 */
internal fun transferAmountUnits(input: String): String {
    val normalized = input.trim().replace(',', '.')
    require(normalized.matches(Regex("(?:0|[1-9][0-9]{0,12})(?:\\.[0-9]{1,6})?")))
    return BigDecimal(normalized).movePointRight(6).longValueExact()
        .also { require(it > 0L) }
        .toString()
}

/**
 * Other errors map to a generic message, so raw exception text is never shown.
 */
internal fun Throwable.safeTransferMessage() = (this as? TronReadException)?.userText
    ?: walletText(R.string.could_not_verify_the_transfer_check_3dc53)
