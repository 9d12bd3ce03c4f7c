/*
 * Enumerates refund legs, provider deposit or payer on-chain, plus UNKNOWN.
 */
package app.ralnotor.wallet.beta

enum class OrderRefundLeg { PROVIDER_DEPOSIT, PAYER_ONCHAIN, UNKNOWN }
