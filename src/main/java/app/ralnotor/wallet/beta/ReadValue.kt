/*
 * Result of a read: an optional value, update time, error text and a stale flag.
 */
package app.ralnotor.wallet.beta

internal data class ReadValue<T>(
    val value: T? = null,
    val updatedAt: Long? = null,
    val error: WalletText? = null,
    val stale: Boolean = false,
)
