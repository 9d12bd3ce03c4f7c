/*
 * Flags small incoming transfers to hide; TRX uses the trx threshold and every other asset the
 * usdt one.
 */
package app.ralnotor.wallet.beta

import java.math.BigInteger

data class SmallTransferFilter(
    val enabled: Boolean = true,
    val trx: BigInteger = BigInteger("100000"),
    val usdt: BigInteger = BigInteger("10000")
) {
    init {
        require(trx.signum() >= 0 && usdt.signum() >= 0)
    }

    fun threshold(asset: TronAsset): BigInteger = if (asset == TronAsset.TRX) trx else usdt

    /**
     * Only transfers into the address from elsewhere; with trx 100000, 99999 units is hidden and
     * 100000 is not.
     */
    fun hides(address: String, transfer: TronTransfer): Boolean =
        enabled && transfer.to == address && transfer.from != address && transfer.units >= BigInteger.ZERO &&
            transfer.units < threshold(transfer.asset)
}
