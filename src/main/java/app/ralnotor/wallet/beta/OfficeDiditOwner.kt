/*
 * Owner identity with five fields; equality uses all five, while toString prints none.
 */
package app.ralnotor.wallet.beta

data class OfficeDiditOwner(
    val subject: String,
    val organization: String,
    val environment: String,
    val sessionRef: String,
    val scopeRef: String
) { override fun toString(): String = "OfficeDiditOwner(redacted)" }
