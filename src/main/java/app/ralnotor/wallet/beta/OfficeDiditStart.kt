/*
 * Carries the inputs and timing of one start request along with the result it began from. sent is
 * the only mutable field, and toString is redacted.
 */
package app.ralnotor.wallet.beta

internal class OfficeDiditStart(
    val owner: OfficeDiditOwner,
    val configuration: String,
    val request: String,
    val guard: OfficeDiditGuard,
    internal val result: OfficeDiditResult,
    internal val label: String,
    internal val started: Long,
    internal val received: Long,
    internal val deadline: Long,
) {
    internal var sent = false

    override fun toString(): String = "OfficeDiditStart(redacted)"
}
