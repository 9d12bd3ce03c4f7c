/*
 * A failed office request, carrying its HTTP status, the decoded Error body or null, and the retry
 * delay.
 */
package app.ralnotor.wallet.beta

internal class OfficeApiFailure(
    val status: Int, val error: OObject?, val retryAfterMs: Long?,
) : Exception("Office request failed ($status)")
