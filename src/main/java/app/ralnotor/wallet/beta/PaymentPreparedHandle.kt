/*
 * Empty marker type; PaymentPreparedFunding holds one beside its preview binding.
 */
package app.ralnotor.wallet.beta

interface PaymentPreparedHandle
