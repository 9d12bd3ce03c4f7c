/*
 * Kinds of authentication flow; OfficeChallenge treats every value except LOGIN as creation.
 */
package app.ralnotor.wallet.beta

internal enum class OfficeAuthFlow {
    LOGIN,
    REGISTRATION,
    RECOVERY,
    DEVICE_ENROLLMENT,
}
