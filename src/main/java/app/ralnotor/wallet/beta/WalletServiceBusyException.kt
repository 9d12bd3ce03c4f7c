/*
 * Signals a busy network service, carrying a retry delay in milliseconds.
 */
package app.ralnotor.wallet.beta

internal class WalletServiceBusyException(val retryAfterMillis: Long) : TronReadException(
    walletText(R.string.network_service_is_busy_checking_again_aaee9),
)
