/*
 * Holds a fee's display amount and whether it is included.
 */
package app.ralnotor.wallet.beta

class QrFeePresentation(val amount: String, val included: Boolean)
