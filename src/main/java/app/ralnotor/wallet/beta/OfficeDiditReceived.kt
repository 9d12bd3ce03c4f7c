/*
 * Pairs a decoded value with its request timing and method, and toString hides the contents.
 */
package app.ralnotor.wallet.beta

internal class OfficeDiditReceived<T>(val value: T, val requestStarted: Long, val receivedAt: Long, val isGet: Boolean) {
    override fun toString(): String = "OfficeDiditReceived(redacted)"
}
