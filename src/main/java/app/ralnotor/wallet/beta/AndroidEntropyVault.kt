/*
 * Keeps wallet entropy encrypted under an AES-GCM key in the Android Keystore, stored as an
 * envelope in an AtomicFile under no-backup storage. Creation calls prepareEncryptionCipher, has
 * the user authenticate that cipher, then calls encryptAuthenticated. Reading follows the same
 * pattern with prepareDecryptionCipher and decryptAuthenticated, and each of these reads the
 * envelope file again. Intermediate byte arrays holding IVs, ciphertext and encoded envelopes are
 * zero-filled once used. deleteLocalVault removes the file first and then the key entry.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Owns the wallet entropy envelope and its Android Keystore dependencies.
 */
class AndroidEntropyVault(private val context: Context) {
    /**
     * A WalletProfileContext supplies its own alias; any other context uses KEY_ALIAS.
     */
    private val keyAlias = (context as? WalletProfileContext)?.keyAlias ?: KEY_ALIAS
    /**
     * The AndroidKeyStore instance must be loaded with null before its entries can be read.
     */
    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).also { it.load(null) }
    private val vaultFile = AtomicFile(context.noBackupFilesDir.resolve(VAULT_FILE_NAME))

    /**
     * AtomicFile may leave a ".bak" file after an interrupted write, and openRead restores it, so
     * that file also counts as an existing vault.
     */
    fun hasVault(): Boolean = vaultFile.baseFile.isFile || File("${vaultFile.baseFile.path}.bak").isFile

    /**
     * This follows the per-use authentication parameters chosen in generateKey for each API level.
     */
    internal fun authenticationPolicy(): VaultAuthenticationPolicy =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            VaultAuthenticationPolicy.PER_USE_DEVICE_CREDENTIAL_OR_STRONG_BIOMETRIC
        else VaultAuthenticationPolicy.PER_USE_STRONG_BIOMETRIC_REQUIRED

    internal fun protectionStatus(): WalletProtectionStatus = readWalletProtection(context)

    fun canCreateVault(): Boolean = protectionStatus().canAttempt

    /**
     * Refuses to replace an existing vault and creates the key if it is missing. The returned
     * cipher must be authorized by the user before doFinal will run.
     */
    fun prepareEncryptionCipher(): Cipher {
        if (hasVault()) throw IllegalStateException("Wallet vault already exists")
        return Cipher.getInstance(TRANSFORMATION).also { it.init(Cipher.ENCRYPT_MODE, getOrCreateKey()) }
    }

    /**
     * Serializing calls on this instance, together with the repeated hasVault check, stops two
     * creations from interleaving their check and write.
     */
    @Synchronized
    fun encryptAuthenticated(cipher: Cipher, entropy: SensitiveEntropy) {
        // The entropy is closed in the finally block, so it is released even when a check throws.
        val ciphertext = try {
            if (hasVault()) throw IllegalStateException("Wallet vault already exists")
            if (cipher.algorithm != TRANSFORMATION) throw IllegalStateException("Unexpected vault cipher")
            entropy.useBytes { source -> cipher.doFinal(source) }
        } finally {
            entropy.close()
        }
        // The keystore picks a random IV at init because randomized encryption is required, so the
        // IV has to be stored for decryption.
        val envelope = VaultEnvelopeCodec.encode(cipher.iv, ciphertext)
        ciphertext.fill(0)
        try {
            writeAtomically(envelope)
        } finally {
            envelope.fill(0)
        }
    }

    /**
     * The envelope is read here only for its IV. requireKey throws instead of generating a key,
     * because a new key could not decrypt the existing envelope.
     */
    fun prepareDecryptionCipher(): Cipher {
        val envelope = readEnvelope()
        return try {
            Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, requireKey(), GCMParameterSpec(GCM_TAG_BITS, envelope.iv))
            }
        } finally {
            envelope.iv.fill(0)
            envelope.ciphertext.fill(0)
        }
    }

    /**
     * doFinal checks the 128-bit GCM tag, so a changed file, a different IV or the wrong key makes
     * it throw instead of returning plaintext.
     */
    fun decryptAuthenticated(cipher: Cipher): SensitiveEntropy {
        if (cipher.algorithm != TRANSFORMATION) throw IllegalStateException("Unexpected vault cipher")
        val envelope = readEnvelope()
        val plaintext = try {
            cipher.doFinal(envelope.ciphertext)
        } finally {
            envelope.iv.fill(0)
            envelope.ciphertext.fill(0)
        }
        // On success the plaintext belongs to SensitiveEntropy; if construction throws, it is
        // zeroed before the exception is rethrown.
        try {
            return SensitiveEntropy(plaintext)
        } catch (throwable: Throwable) {
            plaintext.fill(0)
            throw throwable
        }
    }

    /**
     * If the file cannot be removed, this throws before the key is deleted.
     */
    fun deleteLocalVault() {
        if (hasVault()) {
            vaultFile.delete()
            if (vaultFile.baseFile.exists()) throw IllegalStateException("Unable to remove local wallet vault")
        }
        if (keyStore.containsAlias(keyAlias)) keyStore.deleteEntry(keyAlias)
    }

    private fun getOrCreateKey(): SecretKey =
        keyStore.getKey(keyAlias, null) as? SecretKey ?: generateKey(preferStrongBox = true)

    private fun requireKey(): SecretKey =
        keyStore.getKey(keyAlias, null) as? SecretKey
            ?: throw IllegalStateException("Wallet protection key is unavailable; restore from the recovery phrase")

    /**
     * The key has a random IV on every encryption, needs authentication on every use, and is
     * invalidated when a new biometric is enrolled.
     */
    private fun generateKey(preferStrongBox: Boolean): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val builder = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 requires authentication for every use, by strong biometric or device
            // credential.
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
            )
        } else {
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
        // Recursion happens at most once, because the retry passes false and a
        // StrongBoxUnavailableException from the retry propagates.
        builder.setIsStrongBoxBacked(preferStrongBox)
        return try {
            generator.init(builder.build())
            generator.generateKey()
        } catch (e: StrongBoxUnavailableException) {
            // Fall back to a TEE-backed key when StrongBox is not present.
            if (!preferStrongBox) throw e
            generateKey(preferStrongBox = false)
        }
    }

    private fun readEnvelope(): VaultEnvelope {
        if (!hasVault()) throw IllegalStateException("Wallet vault does not exist")
        // Reads at most one byte past the limit so oversized files can be rejected.
        val encoded = vaultFile.openRead().use { input ->
            val output = ByteArrayOutputStream(MAX_ENVELOPE_BYTES + 1)
            val buffer = ByteArray(64)
            var total = 0
            // With a limit of 256, a 300-byte file stops after 257 bytes and is rejected, while a
            // 256-byte file reaches end of stream at 256.
            while (total <= MAX_ENVELOPE_BYTES) {
                val count = input.read(buffer, 0, minOf(buffer.size, MAX_ENVELOPE_BYTES + 1 - total))
                if (count < 0) break
                output.write(buffer, 0, count)
                total += count
            }
            buffer.fill(0)
            output.toByteArray()
        }
        if (encoded.size > MAX_ENVELOPE_BYTES) throw IllegalStateException("Wallet vault is unexpectedly large")
        // encoded is zeroed whether decode succeeds or throws.
        return try { VaultEnvelopeCodec.decode(encoded) } finally { encoded.fill(0) }
    }

    private fun writeAtomically(envelope: ByteArray) {
        val output = vaultFile.startWrite()
        try {
            output.write(envelope)
            // The bytes are synced to disk before finishWrite makes them the vault; failWrite
            // discards a partial write and keeps the previous state.
            output.fd.sync()
            vaultFile.finishWrite(output)
        } catch (throwable: Throwable) {
            vaultFile.failWrite(output)
            throw throwable
        }
    }

    private companion object {
        const val KEY_ALIAS = "ralnotor.selfcustody.bip39.entropy.v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * This must match the GCM block mode and no-padding setting that generateKey requests.
         */
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
        const val VAULT_FILE_NAME = "wallet-entropy-v1.bin"
        const val MAX_ENVELOPE_BYTES = 256
    }
}
