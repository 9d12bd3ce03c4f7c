/*
 * Parses a payment QR payload: an address, optionally followed by a single amount= query. Any
 * other shape fails require with IllegalArgumentException.
 */
package app.ralnotor.wallet.beta

data class WalletPaymentQr(
    val address: String,
    val amount: String? = null,
    val amountUnits: String? = null
)

internal fun walletPaymentQr(input: String): WalletPaymentQr {
    require(input.length <= 128)
    val path = input.substringBefore('?')
    val address = walletQrAddress(path)
    if (!input.contains('?')) return WalletPaymentQr(address = address)
    val query = input.substringAfter('?')
    require(query.startsWith("amount="))
    val amount = query.removePrefix("amount=")
    /**
     * Allows up to 13 integer digits with no leading zero and up to six decimals. For example
     * "0.5" and "12.000001" pass, while "01" and "1." fail.
     */
    require(amount.matches(Regex("(?:0|[1-9][0-9]{0,12})(?:\\.[0-9]{1,6})?")))
    return WalletPaymentQr(address, amount, transferAmountUnits(amount))
}
