/*
 * Bundles a guard, a verification result and its label, and its toString hides all three.
 */
package app.ralnotor.wallet.beta

internal class OfficeDiditConsent internal constructor(
    internal val guard: OfficeDiditGuard,
    internal val result: OfficeDiditResult,
    internal val label: String
) {
    override fun toString() = "OfficeDiditConsent(redacted)"
}
