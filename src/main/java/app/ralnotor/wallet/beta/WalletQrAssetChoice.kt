/*
 * Links a scan ticket to its parsed payment awaiting an asset pick.
 */
package app.ralnotor.wallet.beta

class WalletQrAssetChoice(val ticket: WalletQrTicket, val payment: WalletPaymentQr)
