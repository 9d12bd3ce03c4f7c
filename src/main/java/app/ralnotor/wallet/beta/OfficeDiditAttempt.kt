/*
 * Holds one verification attempt's canonical object, request, configuration, revision, status and
 * check outcome, and its toString hides them all.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

internal class OfficeDiditAttempt(
    val canonical: OObject,
    val requestId: String,
    val configuration: String,
    val revision: Long,
    val status: String,
    val digest: String?,
    val checkedAt: Instant?,
    val checksApproved: Boolean
) {
    override fun toString(): String {
        return "OfficeDiditAttempt(redacted)"
    }
}
