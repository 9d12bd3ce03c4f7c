/*
 * Pairs an OfficeLease with a generation number.
 */
package app.ralnotor.wallet.beta

internal class OfficeQrEntry(
    val lease: OfficeLease,
    val generation: Long,
)
