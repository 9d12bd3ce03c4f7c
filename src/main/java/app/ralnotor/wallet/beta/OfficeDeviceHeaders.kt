/*
 * Validates device header values on construction and throws IllegalArgumentException on any
 * mismatch.
 */
package app.ralnotor.wallet.beta

internal class OfficeDeviceHeaders(
    val fingerprint: String,
    val time: String,
    val nonce: String,
    val signature: String,
) {
    init {
        // fingerprint must be 64 lowercase hex digits; nonce must be the same or the literal "-".
        require(HEX.matches(fingerprint) && (nonce == "-" || HEX.matches(nonce)))
        // time must be 1 to 20 decimal digits, and signature 1 to 100 characters from the
        // base64url alphabet without padding.
        require("[0-9]{1,20}".toRegex().matches(time) && "[A-Za-z0-9_-]{1,100}".toRegex().matches(signature))
    }

    companion object { val HEX = Regex("[0-9a-f]{64}") }
}
