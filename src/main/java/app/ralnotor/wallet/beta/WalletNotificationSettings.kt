/*
 * Notifications count as enabled only when wanted and allowed are both true.
 */
package app.ralnotor.wallet.beta

internal data class WalletNotificationSettings(val wanted: Boolean, val allowed: Boolean) {
    val enabled: Boolean get() = wanted && allowed
}
