/*
 * Captures the draft and asset present when a scan began.
 */
package app.ralnotor.wallet.beta

class WalletQrTicket(val draft: WalletSendDraft, val asset: TronAsset)
