/*
 * Carries one prepared browser launch with its guard, owner, attempt and timing values, and holds
 * the URL for a single use.
 */
package app.ralnotor.wallet.beta

internal class OfficeDiditBrowserTicket(
    internal val guard: OfficeDiditGuard,
    internal val owner: OfficeDiditOwner,
    internal val attempt: OObject,
    internal val requestStarted: Long,
    internal val receivedAt: Long,
    internal val deadline: Long,
    url: String
) {
    private var url: String? = url

    /**
     * A second call throws, because reading the URL clears it.
     */
    internal fun consume(): String {
        val current = requireNotNull(url)
        url = null
        return current
    }

    internal fun discard() {
        url = null
    }

    override fun toString() = "OfficeDiditBrowserTicket(redacted)"
}
