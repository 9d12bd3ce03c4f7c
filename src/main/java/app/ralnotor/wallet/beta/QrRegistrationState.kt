/*
 * Registration states, mapped from the office registrationStatus strings.
 */
package app.ralnotor.wallet.beta

internal enum class QrRegistrationState { UNKNOWN, NEEDED, PENDING, READY, FAILED }
