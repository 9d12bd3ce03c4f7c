/*
 * Holds one wallet notice: key, texts, timestamp, optional incoming transfer.
 */
package app.ralnotor.wallet.beta

data class WalletNotice(val key: String, val title: WalletText, val message: WalletText, val timestamp: Long, val incoming: TronTransfer? = null)
