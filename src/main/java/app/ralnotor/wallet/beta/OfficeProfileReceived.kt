/*
 * Pairs a decoded profile with two Long values and hides them from toString.
 */
package app.ralnotor.wallet.beta

class OfficeProfileReceived(
    val value: OObject,
    val started: Long,
    val received: Long,
) {
    override fun toString() = "OfficeProfileReceived(redacted)"
}
