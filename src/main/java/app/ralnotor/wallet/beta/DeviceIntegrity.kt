/*
 * Device integrity verdict: trusted, unknown or compromised.
 */
package app.ralnotor.wallet.beta

internal enum class DeviceIntegrity { TRUSTED, UNKNOWN, COMPROMISED }
