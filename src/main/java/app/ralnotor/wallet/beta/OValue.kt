/*
 * Sealed root; every implementation must sit in this module and package.
 */
package app.ralnotor.wallet.beta

sealed interface OValue
