/*
 * Records whether a recipient name came from PAYNARA or from a QR code.
 */
package app.ralnotor.wallet.beta

enum class OfficePaynaraRecipientSource { PAYNARA, QR }
