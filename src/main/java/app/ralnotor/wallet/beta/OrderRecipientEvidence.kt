/*
 * Lists the evidence levels an OrderRecipient can carry, including UNKNOWN.
 */
package app.ralnotor.wallet.beta

enum class OrderRecipientEvidence { QR_ONLY, BANK_VERIFIED, UNKNOWN }
