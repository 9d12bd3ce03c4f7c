/*
 * Names the two window kinds an external ticket can belong to.
 */
package app.ralnotor.wallet.beta

internal enum class OfficeExternalKind { SCANNER, CREDENTIAL }
