/*
 * Boolean leaf of the OValue tree, with data class equality.
 */
package app.ralnotor.wallet.beta

data class OBoolean(val value: Boolean) : OValue
