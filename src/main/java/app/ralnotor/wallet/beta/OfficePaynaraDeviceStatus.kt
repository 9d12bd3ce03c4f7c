/*
 * Holds a device's Paynara approval status, with an optional fingerprint and per-payment and
 * remaining limits as minor-unit strings.
 */
package app.ralnotor.wallet.beta

class OfficePaynaraDeviceStatus(
    val status: String,
    val fingerprint: String? = null,
    val perPaymentMinor: String? = null,
    val remainingMinor: String? = null,
    val usesOfficeBudget: Boolean = false,
) {
    /**
     * Exact, case-sensitive match, so any other value, including "Approved", is false.
     */
    val approved: Boolean get() = status == "approved"
}
