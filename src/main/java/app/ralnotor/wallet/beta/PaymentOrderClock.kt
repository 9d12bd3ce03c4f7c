/*
 * Gives the current time in milliseconds through an interface, so other implementations can be
 * swapped in.
 */
package app.ralnotor.wallet.beta

interface PaymentOrderClock { fun nowMillis(): Long }
