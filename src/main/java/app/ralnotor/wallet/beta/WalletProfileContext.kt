/*
 * Wraps the app context so each wallet profile gets its own no-backup directory, selected
 * preference files and key alias. The id "legacy" maps to the unsuffixed originals.
 * getApplicationContext returns the wrapper itself, so lookups stay inside the profile, and
 * rootWalletContext unwraps to the real app context.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import java.io.File

internal class WalletProfileContext(
    val root: Context,
    val profileId: String
) : ContextWrapper(root) {
    init {
        // Ids must be "legacy" or 32 lowercase hex digits, so the suffixes built from them can't
        // contain path separators.
        require(validProfileId(profileId))
    }

    override fun getApplicationContext(): Context = this

    override fun getNoBackupFilesDir(): File {
        if (profileId == "legacy") return root.noBackupFilesDir
        return File(root.noBackupFilesDir, "wallet-profiles/$profileId").apply {
            // check throws IllegalStateException if the directory can't be created.
            if (!isDirectory) check(mkdirs())
        }
    }

    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        root.getSharedPreferences(
            if (profileId == "legacy" || name !in setOf(
                    "wallet-public-metadata-v1",
                    "wallet-notifications-v1",
                    "wallet-small-transfers-v1"
                )
            ) {
                name
            } else {
                "$name-$profileId"
            },
            mode
        )

    /**
     * A non-legacy profile appends ".profileId" to the base alias, so each profile uses a separate
     * key entry.
     */
    val keyAlias: String
        get() = "ralnotor.selfcustody.bip39.entropy.v1${if (profileId == "legacy") "" else ".$profileId"}"
}

/** The app-level context without per-profile overrides; a profile context answers with itself as applicationContext. */
internal fun rootWalletContext(context: Context): Context =
    context.applicationContext.let { (it as? WalletProfileContext)?.root ?: it } ?: context

internal fun validProfileId(id: String): Boolean = id == "legacy" || id.matches(Regex("[0-9a-f]{32}"))
internal fun walletProfileId(context: Context): String = (context as? WalletProfileContext)?.profileId ?: "legacy"
