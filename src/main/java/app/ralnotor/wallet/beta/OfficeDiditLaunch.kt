/*
 * Holds one launch's URL, expiry, request id, revision and references; toString hides all of them.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

class OfficeDiditLaunch(val url: String,
                               val expiresAt: Instant,
                               val requestId: String,
                               val revision: Long,
                               val scopeRef: String,
                               val sessionRef: String) {
    override fun toString(): String = "OfficeDiditLaunch(redacted)"
}
