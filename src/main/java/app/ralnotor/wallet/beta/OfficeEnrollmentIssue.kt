/*
 * Names six kinds of enrollment problem, from cancellation to general failure.
 */
package app.ralnotor.wallet.beta

internal enum class OfficeEnrollmentIssue { CANCELLED, INTERRUPTED, UNAVAILABLE, ALREADY_EXISTS, EXPIRED, FAILED }
