/*
 * Immutable record of an optional cursor and two Long values.
 */
package app.ralnotor.wallet.beta

data class NotificationPage(
    val cursor: String?,
    val watermark: Long,
    val newest: Long,
)
