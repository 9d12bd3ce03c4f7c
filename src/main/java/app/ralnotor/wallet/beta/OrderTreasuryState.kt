/*
 * Enumerates the treasury states an OrderTreasuryReport carries, including UNKNOWN.
 */
package app.ralnotor.wallet.beta

enum class OrderTreasuryState { ELIGIBLE, RESERVED, DENIED, EXHAUSTED, UNKNOWN }
