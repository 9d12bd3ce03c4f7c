/*
 * Failure of a payment-profile call, carrying status, error code and operation.
 */
package app.ralnotor.wallet.beta

internal class OfficeProfileFailure(val status: Int, val code: String = "integration_unavailable", val operation: String = "profile") : Exception("Payment profile unavailable") {
    fun problem() = OfficeProfileProblem(operation, status, code)
}

/**
 * True for an invalid 200 response, 401 or 403, and false for network failures (status 0).
 */
internal val OfficeProfileFailure.invalidatesSavedOfficeSession: Boolean get() = status == 200 || status == 401 || status == 403
