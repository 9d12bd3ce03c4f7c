package app.ralnotor.wallet.beta

/**
 * Both policies require authentication on every use. They differ only in whether a device
 * credential is accepted.
 */
internal enum class VaultAuthenticationPolicy {
    /** Allows the user's device credential or a strong biometric for every use. */
    PER_USE_DEVICE_CREDENTIAL_OR_STRONG_BIOMETRIC,

    /** Requires a strong biometric for every use. */
    PER_USE_STRONG_BIOMETRIC_REQUIRED
}
