/*
 * Keeps one office session per environment as AES-GCM encrypted JSON in a file outside app
 * backups, under an Android Keystore AES key. save encodes the fields to JSON, encrypts them with
 * a fresh IV and with AAD bound to the package, format and environment, then writes a version
 * byte, the IV length, the IV and the ciphertext through AtomicFile. load reverses those steps and
 * checks the exact field set and the environment. clear deletes the key and the file. A sticky
 * cleanupFailed flag blocks load and save until a clear finishes completely, and all three methods
 * synchronize on the instance.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class OfficeSecureSessionStore(context: Context, private val environment: String) : OfficeSessionStore {
    /**
     * The file name includes the environment, so sandbox and production never read each other's
     * record.
     */
    private val file = AtomicFile(context.applicationContext.noBackupFilesDir.resolve("office-session-v1-$environment.bin"))
    private val alias = "ralnotor.office.session.v1.$environment"
    /**
     * Decryption fails the GCM tag check if the ciphertext was produced with a different package
     * or environment, for example a sandbox file copied over the production name.
     */
    private val aad = (context.packageName + ":office-session-v1:" + environment).toByteArray(Charsets.UTF_8)
    /**
     * Set when clear starts and reset only when it ends without error, so an interrupted or failed
     * clear leaves load and save throwing until a later clear succeeds.
     */
    private var cleanupFailed = false

    init { require(environment in setOf("sandbox", "production")) }

    /**
     * Returns the stored key if there is one. load passes false, so a missing key throws
     * IllegalStateException from check instead of creating a new key that could never open the
     * existing file.
     */
    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        check(create)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build())
        // Randomized encryption makes the Keystore pick the IV, so save takes no IV of its own and
        // reads cipher.iv afterwards.
        return generator.generateKey()
    }

    @Synchronized override fun load(): OfficeSavedSession? {
        if (cleanupFailed) throw IllegalStateException("Saved office session cleanup failed")
        if (!file.baseFile.exists()) return null
        // The minimum is 2 header bytes, 12 IV bytes and a 16-byte GCM tag, which is 30 and
        // matches an empty plaintext. The length is checked before the file is read.
        require(file.baseFile.length() in 30L..8192L)
        val bytes = file.readFully()
        // Layout: format version (1), IV length (12), IV, GCM ciphertext
        require(bytes.size in 30..8192 && bytes[0] == 1.toByte() && bytes[1] == 12.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // IV occupies bytes 2 through 13 and the ciphertext with tag starts at byte 14.
        cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, bytes.copyOfRange(2, 14)))
        cipher.updateAAD(aad)
        // doFinal throws AEADBadTagException when the data, key or AAD do not match.
        val decrypted = cipher.doFinal(bytes.copyOfRange(14, bytes.size))
        return try {
            val fields = OfficeJson.parse(decrypted, 4096) as OObject
            // Only two key sets are accepted. A record without deviceKey reads as false.
            require(fields.fields.keys == setOf("subject", "environment", "token", "expiry") ||
                fields.fields.keys == setOf("subject", "environment", "token", "expiry", "deviceKey")
            )
            require(fields.string("environment") == environment)
            OfficeSavedSession(
                subject = fields.string("subject"),
                environment = environment,
                token = fields.string("token"),
                expiry = Instant.parse(fields.string("expiry")),
                deviceKey = fields.fields.containsKey("deviceKey") && fields.bool("deviceKey")
            )
        } finally {
            // Zeroes the decrypted buffer even when parsing throws, though the extracted strings
            // still live on the heap.
            decrypted.fill(0)
        }
    }

    @Synchronized override fun save(value: OfficeSavedSession) {
        if (cleanupFailed) throw IllegalStateException("Saved office session cleanup failed")
        require(value.environment == environment)
        // deviceKey is written only when true, matching load, which treats its absence as false.
        val plain = OfficeJson.encode(officeObject(
            "subject" to OString(value.subject),
            "environment" to OString(value.environment),
            "token" to OString(value.token),
            "expiry" to OString(value.expiry.toString())
        ).let { if (value.deviceKey) it.with("deviceKey", OBoolean(true)) else it }, 4096)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key(true))
            cipher.updateAAD(aad)
            val encrypted = cipher.doFinal(plain)
            // The header byte fixes the IV length at 12, so any other length would produce a file
            // load rejects.
            require(cipher.iv.size == 12)
            val output = file.startWrite()
            try {
                output.write(byteArrayOf(1, 12))
                output.write(cipher.iv)
                output.write(encrypted)
                file.finishWrite(output)
            } catch (error: Exception) {
                // Discards the partial new file, so the previously committed record remains
                // readable.
                file.failWrite(output)
                throw error
            }
        } finally {
            plain.fill(0)
        }
    }

    @Synchronized override fun clear() {
        // Set before any deletion so a crash partway through still blocks use of a half-cleared
        // store.
        cleanupFailed = true
        var error: Exception? = null
        try {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias)
        } catch (deleteError: Exception) {
            error = deleteError
        }
        try {
            file.delete()
            // Checks the base file and its .bak and .new siblings so that no copy of the record
            // survives a reported success.
            if (file.baseFile.exists() ||
                File("${file.baseFile.path}.bak").exists() ||
                File("${file.baseFile.path}.new").exists()
            ) throw IllegalStateException("Saved office session file cleanup failed")
        } catch (deleteError: Exception) {
            // The first failure becomes the cause, and a second one is attached as suppressed.
            error = if (error == null) deleteError else error.also { it.addSuppressed(deleteError) }
        }
        if (error != null) throw IllegalStateException("Saved office session could not be cleared", error)
        cleanupFailed = false
    }
}
