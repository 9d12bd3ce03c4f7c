/*
 * Seed bytes with the zero-on-close handling and no length check.
 */
package app.ralnotor.wallet.beta

class SensitiveSeed(bytes: ByteArray) : SensitiveBytes(bytes)
