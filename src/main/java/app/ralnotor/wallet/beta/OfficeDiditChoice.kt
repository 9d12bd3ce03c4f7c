/*
 * Pairs an organization with a display label, compared by both values.
 */
package app.ralnotor.wallet.beta

internal data class OfficeDiditChoice(val organization: String, val label: String)
