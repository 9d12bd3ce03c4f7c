/*
 * Bundles a lease, a generation number, callbacks for active state, labels and time, and optional
 * environment names.
 */
package app.ralnotor.wallet.beta

internal class OfficeDiditGuard(
    val lease: OfficeLease,
    val generation: Long,
    val active: () -> Boolean,
    val labels: () -> Map<String, String>,
    val clock: () -> Long,
    val environment: String? = null,
    val providerEnvironment: String? = null
)
