/*
 * Outcome of a creation launch: Created holds an assertion hidden from toString, and Failed holds
 * an enrollment issue.
 */
package app.ralnotor.wallet.beta

internal sealed interface OfficeCreationResult {
    class Created(val assertion: String) : OfficeCreationResult {
        override fun toString(): String = "OfficeCreationResult.Created(redacted)"
    }
    class Failed(val issue: OfficeEnrollmentIssue) : OfficeCreationResult
}
