/*
 * A closed set of two asset kinds, TRX and USDT.
 */
package app.ralnotor.wallet.beta

enum class TronAsset { TRX, USDT }
