/*
 * Carries the time the server reported along with the verification contexts it returned.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

internal class OfficeDiditDiscovery(
    val serverTime: Instant,
    val contexts: List<OfficeDiditResult>,
)
