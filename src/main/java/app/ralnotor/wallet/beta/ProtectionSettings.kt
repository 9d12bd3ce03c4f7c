/*
 * Three protection settings: screen lock, biometrics and security.
 */
package app.ralnotor.wallet.beta

enum class ProtectionSettings { SCREEN_LOCK, BIOMETRICS, SECURITY }
