/*
 * Abstracts a device key that can be ensured, read as public key bytes, and used to sign messages.
 * Each method declares its checked keystore and crypto exceptions through @Throws, so Java callers
 * must handle them.
 */
package app.ralnotor.wallet.beta

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

internal interface OfficeDeviceAuthKey {
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class, CertificateException::class,
    )
    /**
     * Only ensureKey declares InvalidAlgorithmParameterException and NoSuchProviderException.
     */
    fun ensureKey(): ByteArray

    /**
     * Unlike ensureKey, publicKey may return null.
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun publicKey(): ByteArray?

    @Throws(
        IOException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        SignatureException::class, UnrecoverableKeyException::class, CertificateException::class,
    )
    /**
     * Only sign declares InvalidKeyException, SignatureException and UnrecoverableKeyException.
     */
    fun sign(message: ByteArray): ByteArray
}
