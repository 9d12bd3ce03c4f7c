/*
 * Pairs a recipient's display name and reference with the evidence behind it.
 */
package app.ralnotor.wallet.beta

data class OrderRecipient(val displayName: String, val reference: String, val evidence: OrderRecipientEvidence)
