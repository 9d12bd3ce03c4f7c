/*
 * Bundles a guard, an owner and a request id for use inside the module; toString hides all three.
 */
package app.ralnotor.wallet.beta

internal class OfficeDiditOpen(internal val guard: OfficeDiditGuard,
                                     internal val owner: OfficeDiditOwner,
                                     internal val request: String) {
    override fun toString(): String = "OfficeDiditOpen(redacted)"
}
