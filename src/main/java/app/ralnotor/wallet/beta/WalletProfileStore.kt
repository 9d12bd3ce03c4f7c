/*
 * Keeps the wallet profile list and the selected profile as a small JSON index in no-backup
 * storage, written atomically. Every change takes a shared lock, reads and checks the index again,
 * then rewrites all of it through save. When neither the index nor its backup exists, read returns
 * a single "legacy" profile. details adds data from each profile's own storage context.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class WalletProfileStore(context: Context) {
    private val root = rootWalletContext(context)
    private val file = AtomicFile(File(root.noBackupFilesDir, "wallet-profiles-v1.json"))

    fun context(id: String): WalletProfileContext = WalletProfileContext(root, id)

    /**
     * An index with the wrong version, 0 or more than 20 profiles, bad or duplicate ids, or an
     * unlisted selected id throws instead of being repaired.
     */
    fun read(): WalletProfileIndex = synchronized(lock) {
        // No index written yet: fall back to the single legacy wallet.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) {
            return@synchronized WalletProfileIndex("legacy", listOf(WalletProfile("legacy", "Wallet 1")))
        }
        val bytes = file.openRead().use { input ->
            input.readBounded(16 * 1024)
        }
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        require(json.getInt("version") == 1)
        val array = json.getJSONArray("profiles")
        require(array.length() in 1..20)
        val profiles = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val id = item.getString("id")
            require(validProfileId(id))
            WalletProfile(id, profileName(item.getString("name")))
        }
        require(profiles.map { it.id }.distinct().size == profiles.size)
        val selected = json.getString("selected")
        require(profiles.any { it.id == selected })
        WalletProfileIndex(selected, profiles)
    }

    /**
     * Runs without the lock; a profile counts as protected when its entropy file or that file's
     * .bak exists.
     */
    fun details(): List<WalletProfile> = read().profiles.map { profile ->
        val profileContext = WalletProfileContext(root, profile.id)
        val metadata = WalletPublicMetadataStore(profileContext).read()
        profile.copy(
            address = metadata?.descriptor?.address,
            protected = File(profileContext.noBackupFilesDir, "wallet-entropy-v1.bin").exists() ||
                File(profileContext.noBackupFilesDir, "wallet-entropy-v1.bin.bak").exists(),
            backupVerified = metadata?.backupVerified == true,
        )
    }

    /**
     * JVM monitors are reentrant, so calling read inside the lock is fine.
     */
    fun select(id: String) = synchronized(lock) {
        val index = read()
        require(index.profiles.any { it.id == id })
        save(index.copy(selected = id))
    }

    /**
     * The new profile becomes the selected one, and its id is the UUID's 32 hex characters.
     */
    fun add(name: String): String = synchronized(lock) {
        val index = read()
        require(index.profiles.size < 20)
        val id = UUID.randomUUID().toString().replace("-", "")
        val updated = index.profiles + WalletProfile(id, profileName(name))
        save(WalletProfileIndex(id, updated))
        id
    }

    fun rename(id: String, name: String) = synchronized(lock) {
        val index = read()
        require(index.profiles.any { it.id == id })
        val updated = index.profiles.map { if (it.id == id) it.copy(name = profileName(name)) else it }
        save(index.copy(profiles = updated))
    }

    /**
     * Removing the only profile puts the legacy one back. If the selected profile is removed, the
     * first remaining one is selected: removing a from [a, b] with a selected gives [b], with b
     * selected.
     */
    fun remove(id: String) = synchronized(lock) {
        val index = read()
        require(index.profiles.any { it.id == id })
        val updated = index.profiles.filterNot { it.id == id }.ifEmpty {
            listOf(WalletProfile("legacy", "Wallet 1"))
        }
        save(WalletProfileIndex(if (index.selected == id) updated.first().id else index.selected, updated))
    }

    private fun save(index: WalletProfileIndex) {
        val json = JSONObject()
            .put("version", 1)
            .put("selected", index.selected)
            .put("profiles", JSONArray(index.profiles.map { JSONObject().put("id", it.id).put("name", it.name) }))
            .toString()
            .toByteArray(Charsets.UTF_8)
        val out = file.startWrite()
        try {
            out.write(json)
            // Syncing before finishWrite puts the bytes on disk before the old index is replaced.
            out.fd.sync()
            file.finishWrite(out)
        } catch (error: Exception) {
            file.failWrite(out)
            throw error
        }
    }

    private companion object {
        /**
         * Because the lock is in the companion object, every store instance in the process shares
         * it.
         */
        val lock = Any()
    }
}

/** Trimmed name of 1 to 32 characters without control characters; anything else throws IllegalArgumentException. */
internal fun profileName(name: String): String =
    name.trim().also { require(it.length in 1..32 && it.none(Char::isISOControl)) }
