/*
 * Holds status, raw body and optional retry delay; toString shows only the status.
 */
package app.ralnotor.wallet.beta

class OfficeHttpResponse internal constructor(
    val status: Int,
    val body: ByteArray,
    val retryAfterMs: Long?
) { override fun toString() = "OfficeHttpResponse(status=$status)"
}
