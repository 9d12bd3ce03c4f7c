/*
 * Holds one TRON asset transfer and labels its direction relative to a given wallet address.
 */
package app.ralnotor.wallet.beta

import java.math.BigInteger

data class TronTransfer(
    val txId: String,
    val asset: TronAsset,
    val from: String,
    val to: String,
    val units: BigInteger,
    val timestamp: Long
) {
    fun direction(address: String): WalletText = when {
        // Self-transfers are matched first; checking only the receiving side would label them as
        // received.
        from == address && to == address -> walletText(R.string.direction_self)
        to == address -> walletText(R.string.received_3a2c9)
        else -> walletText(R.string.direction_sent)
    }
}
