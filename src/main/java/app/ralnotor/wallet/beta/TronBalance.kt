package app.ralnotor.wallet.beta

import java.math.BigInteger

/**
 * Base units (sun for TRX, millionths for USDT). activated is false only when the account is
 * unknown to the network.
 */
data class TronBalance(val units: BigInteger, val activated: Boolean = true)
