/*
 * Bundles the lease, base intent, order and choice for one consent step, plus generation and
 * opened values, with redacted toString.
 */
package app.ralnotor.wallet.beta

internal class OfficeConsentTicket(
    internal val generation: Long,
    internal val lease: OfficeLease,
    internal val base: OfficeIntent,
    val order: OObject,
    val choice: OObject,
    internal val opened: Long,
) { override fun toString() = "OfficeConsentTicket(redacted)" }
