/*
 * Immutable record of an epoch string, an address and a Long start.
 */
package app.ralnotor.wallet.beta

data class NotificationScan(
    val epoch: String,
    val address: String,
    val started: Long,
)
