package app.ralnotor.wallet.beta

/**
 * Capability to resolve one pending provider window. The ticket is deliberately
 * opaque: its string form reveals nothing about it.
 */
class OfficeExternalTicket internal constructor(
    internal val kind: OfficeExternalKind
) {
    /**
     * There is no equals override, so == matches only the same ticket instance.
     */
    override fun toString() = "OfficeExternalTicket(redacted)"
}
