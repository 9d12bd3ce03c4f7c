/*
 * The single null leaf of the OValue tree; accessors compare against it.
 */
package app.ralnotor.wallet.beta

data object ONull : OValue
