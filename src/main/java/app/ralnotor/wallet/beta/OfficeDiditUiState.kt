/*
 * Lists the verification states a screen can show, including error and uncertain.
 */
package app.ralnotor.wallet.beta

internal enum class OfficeDiditUiState { UNAVAILABLE, NO_ATTEMPT, PENDING, APPROVED, DECLINED, REVIEW, EXPIRED, ERROR, UNCERTAIN }
