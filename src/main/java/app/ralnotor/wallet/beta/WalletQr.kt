/*
 * Accepts at most 128 characters with an optional "tron:" prefix, returns a canonical 34-character
 * address, and throws otherwise.
 */
package app.ralnotor.wallet.beta

internal fun walletQrAddress(input: String): String {
    require(input.length <= 128)
    val address = input.removePrefix("tron:")
    require(address.length == 34 && address == TronPublicAddress.canonical(address))
    return address
}
