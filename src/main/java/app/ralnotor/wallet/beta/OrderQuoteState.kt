/*
 * Tracks whether a quote is active, consumed, expired or unknown.
 */
package app.ralnotor.wallet.beta

enum class OrderQuoteState { ACTIVE, CONSUMED, EXPIRED, UNKNOWN }
