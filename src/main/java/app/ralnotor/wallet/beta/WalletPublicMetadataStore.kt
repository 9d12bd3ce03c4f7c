/*
 * Persists the public details of one TRON wallet (address, recovery fingerprint, derivation path
 * and a backup-verified flag) in private SharedPreferences. save writes every field in one
 * synchronous commit. read returns null unless the version, path, address shape and fingerprint
 * shape all match, so a partial or outdated record reads as absent. markBackupVerified only sets
 * the flag once an address exists, and clear removes every key.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.content.SharedPreferences

internal class WalletPublicMetadataStore(context: Context) {
    private val preferences = context.getSharedPreferences(
        STORE_NAME,
        Context.MODE_PRIVATE,
    )

    fun read(): StoredWalletMetadata? {
        // A missing version reads as 0, so records without it or with another VERSION are ignored,
        // not migrated.
        if (preferences.getInt(KEY_VERSION, 0) != VERSION) return null

        val address = preferences.getString(KEY_ADDRESS, null) ?: return null
        val fingerprint = preferences.getString(KEY_FINGERPRINT, null) ?: return null
        val path = preferences.getString(KEY_DERIVATION_PATH, null) ?: return null

        if (path != TronWalletSpec.DERIVATION_PATH) return null
        // Only the shape is checked: 34 characters starting with 'T'; no checksum is verified
        // here.
        if (!address.startsWith('T') || address.length != TRON_BASE58_ADDRESS_LENGTH) return null
        // Exactly 12 lowercase hex characters; uppercase is rejected.
        if (!fingerprint.matches(Regex("[0-9a-f]{12}"))) return null

        return StoredWalletMetadata(
            descriptor = PublicWalletDescriptor(
                chain = TronWalletSpec.CHAIN,
                address = address,
                derivationPath = path,
                recoveryFingerprint = fingerprint,
            ),
            backupVerified = preferences.getBoolean(KEY_BACKUP_VERIFIED, false),
        )
    }

    fun save(
        descriptor: PublicWalletDescriptor,
        backupVerified: Boolean,
    ) {
        // Rejecting other chains and paths keeps save from writing a record that read would then
        // drop.
        require(descriptor.chain == TronWalletSpec.CHAIN) { "Unexpected wallet chain" }
        require(descriptor.derivationPath == TronWalletSpec.DERIVATION_PATH) {
            "Unexpected wallet derivation path"
        }

        // commit is synchronous, so a failed write throws IllegalStateException instead of being
        // silently lost.
        check(
            preferences.edit()
                .putInt(KEY_VERSION, VERSION)
                .putString(KEY_ADDRESS, descriptor.address)
                .putString(KEY_FINGERPRINT, descriptor.recoveryFingerprint)
                .putString(KEY_DERIVATION_PATH, descriptor.derivationPath)
                .putBoolean(KEY_BACKUP_VERIFIED, backupVerified)
                .commit()
        ) { "Unable to save public wallet metadata" }
    }

    fun markBackupVerified() {
        // Needs a previously saved address; otherwise this throws IllegalStateException.
        check(preferences.contains(KEY_ADDRESS)) { "Wallet metadata is missing" }
        check(
            preferences.edit()
                .putBoolean(KEY_BACKUP_VERIFIED, true)
                .commit()
        ) { "Unable to save backup verification" }
    }

    fun clear() {
        // Also removes the version key, so read returns null afterwards.
        check(preferences.edit().clear().commit()) { "Unable to clear wallet metadata" }
    }

    private companion object {
        const val STORE_NAME = "wallet-public-metadata-v1"
        const val VERSION = 1
        const val TRON_BASE58_ADDRESS_LENGTH = 34

        const val KEY_VERSION = "version"
        const val KEY_ADDRESS = "address"
        const val KEY_FINGERPRINT = "fingerprint"
        const val KEY_DERIVATION_PATH = "derivation_path"
        const val KEY_BACKUP_VERIFIED = "backup_verified"
    }
}
