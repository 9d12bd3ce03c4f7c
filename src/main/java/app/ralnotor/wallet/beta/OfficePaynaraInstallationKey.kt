/*
 * Manages one per-installation EC P-256 signing key in the Android Keystore and turns it into
 * signed request headers. ensureKey creates the key once under a fixed alias and returns the
 * encoded public key. proof hashes that public key into a fingerprint and hashes the lease bearer
 * and the request body. It joins these with the scope, subject, method, path, timestamp and nonce
 * into a newline-separated message, signs it and returns the pieces as headers. ensureKey must run
 * before proof, because proof fails when no key exists yet.
 */
package app.ralnotor.wallet.beta

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.Base64

internal class OfficePaynaraInstallationKey : OfficeDeviceAuthKey {
    private val alias = "ralnotor.office.paynara.installation.v1"
    /**
     * The getter builds and loads a new KeyStore instance on every access, so each read sees the
     * keystore's current contents.
     */
    private val store get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    override fun publicKey(): ByteArray? =
        store.getCertificate(alias)?.publicKey?.encoded

    @Synchronized
    override fun ensureKey(): ByteArray {
        // Returning the existing key makes repeated calls cheap and leave the key unchanged;
        // @Synchronized stops two threads on this instance from both finding no key and generating
        // twice.
        publicKey()?.let { return it }
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore",
        )
        generator.initialize(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build(),
        )
        return generator.generateKeyPair().public.encoded
    }

    fun proof(
        lease: OfficeLease,
        method: String,
        path: String,
        body: ByteArray?,
        nonce: String,
    ): OfficeDeviceHeaders {
        // requireNotNull throws IllegalArgumentException when ensureKey has not yet created the
        // key.
        val key = requireNotNull(publicKey())
        val fingerprint = digest(key)
        // The timestamp is whole Unix seconds written as a decimal string.
        val timestamp = Instant.now().epochSecond.toString()
        // A null body is hashed as an empty array, so a null body and an empty body give the same
        // digest.
        val message = message(
            lease.identity.subjectId,
            fingerprint,
            digest(lease.bearer().toByteArray()),
            method,
            path,
            digest(body ?: ByteArray(0)),
            timestamp,
            nonce,
        )
        // The fingerprint is lowercase hex, and the signature is base64url without padding.
        return OfficeDeviceHeaders(fingerprint, timestamp, nonce, base64(sign(message)))
    }

    override fun sign(message: ByteArray): ByteArray {
        // error throws IllegalStateException when the alias holds no private key.
        val key = (store.getKey(alias, null) as? PrivateKey)
            ?: error("Installation key missing")
        return Signature.getInstance("SHA256withECDSA")
            .apply { initSign(key); update(message) }
            .sign()
    }

    companion object {
        const val SCOPE = "paynara/thb/production/YOUR_SCOPE_ID_1/YOUR_SCOPE_ID_2/YOUR_SCOPE_ID_3/ralnotor_thb_test_01"
        /**
         * Each byte is masked to 0..255 and printed as two lowercase hex digits, so byte -1
         * becomes "ff" and a SHA-256 digest becomes 64 characters.
         */
        fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

        fun base64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(bytes)

        fun label(): String {
            // Control, format and surrogate characters are dropped before trimming; after take(40)
            // the text is trimmed again, since the cut can leave trailing spaces.
            val cleaned = (Build.MODEL ?: "").filter { !Character.isISOControl(it) && Character.getType(it) != Character.FORMAT.toInt() && !Character.isSurrogate(it) }.trim().take(40).trim()
            // A missing or blank model name falls back to "Android".
            return cleaned.ifBlank { "Android" }
        }

        /**
         * The fields are joined by "\n" in this fixed order after the version tag and SCOPE;
         * changing the order or the tag changes the bytes that get signed.
         */
        fun message(
            subject: String,
            fingerprint: String,
            session: String,
            method: String,
            path: String,
            bodyDigest: String,
            time: String,
            nonce: String,
        ): ByteArray = listOf(
            "ralnotor-paynara-device-v1", SCOPE, subject, fingerprint, session,
            method, path, bodyDigest, time, nonce,
        ).joinToString("\n").toByteArray()
    }
}
