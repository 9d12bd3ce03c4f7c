/*
 * Posts wallet activity notifications for one wallet profile and keeps the scan state that decides
 * what is new. begin() opens or resumes a scan, marked by an epoch, for the profile's current
 * address. page(), resetPage() and observePage() page through each asset's history using stored
 * cursors and watermarks. observeSubmitted() handles locally submitted transfers. Both paths
 * funnel into deliver(), which drops already-seen notice keys before post() builds the
 * notification. A settings store shared across profiles holds the user's choice, and one lock
 * shared by every instance serialises the state changes.
 */
package app.ralnotor.wallet.beta

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.util.UUID
import org.json.JSONObject

internal class WalletNotifications(
    context: Context,
    private val now: () -> Long = System::currentTimeMillis
) {
    private val context = context.applicationContext
    private val preferences = this.context.getSharedPreferences(
        "wallet-notifications-v1",
        Context.MODE_PRIVATE
    )
    private val manager = this.context.getSystemService(NotificationManager::class.java)!!
    private val profileId = walletProfileId(this.context)
    /**
     * Lives under the root wallet context rather than the profile, so "wanted" and "asked" apply
     * to every profile at once.
     */
    private val settingsStore = rootWalletContext(this.context).getSharedPreferences(
        "wallet-notification-settings-v2",
        Context.MODE_PRIVATE
    )

    init {
        synchronized(lock) {
            // Carry the choices over from the older store on first use.
            if (!settingsStore.contains("wanted")) {
                val legacy = rootWalletContext(this.context).getSharedPreferences(
                    "wallet-notifications-v1",
                    Context.MODE_PRIVATE
                )
                check(
                    settingsStore.edit()
                        .putBoolean("wanted", legacy.getBoolean("wanted", false))
                        .putBoolean("asked", legacy.getBoolean("asked", false))
                        .commit()
                )
            }
        }
        refreshChannelLanguage()
    }

    fun refreshChannelLanguage() {
        // Re-creating a channel with an existing id updates its name and description but keeps the
        // user's importance. Calling this after a language change is therefore harmless.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                WalletLanguages.resources(context).getString(R.string.wallet_activity_aa283),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = WalletLanguages.resources(context).getString(R.string.incoming_transfers_and_confirmed_transfer_results_4e560)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
        )
    }

    fun settings(): WalletNotificationSettings =
        WalletNotificationSettings(
            wanted = settingsStore.getBoolean("wanted", false),
            allowed = manager.areNotificationsEnabled() &&
                manager.getNotificationChannel(CHANNEL)?.importance !=
                NotificationManager.IMPORTANCE_NONE &&
                (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
                    )
        )

    fun asked(): Boolean = settingsStore.getBoolean("asked", false)

    fun markAsked() {
        settingsStore.edit().putBoolean("asked", true).apply()
    }

    fun setWanted(enabled: Boolean) {
        synchronized(lock) {
            val changed = enabled != settingsStore.getBoolean("wanted", false)
            val editor = settingsStore.edit().putBoolean("wanted", enabled)
            // Removing "epoch" and "address" makes the next begin() in each profile start a new
            // epoch with a fresh start time. Transfers from before the toggle are then not
            // announced.
            if (changed) {
                // Drop every profile's scan state so scanning restarts cleanly.
                for (profile in WalletProfileStore(context).read().profiles) {
                    WalletProfileContext(rootWalletContext(context), profile.id)
                        .getSharedPreferences(
                            "wallet-notifications-v1",
                            Context.MODE_PRIVATE
                        )
                        .edit()
                        .remove("epoch")
                        .remove("address")
                        .commit()
                }
            }
            check(editor.commit())
            // Turning notifications off also removes any that are already showing.
            if (!enabled) manager.cancelAll()
        }
    }

    fun begin(): NotificationScan? = synchronized(lock) {
        if (!settings().enabled) return@synchronized null
        val metadata = WalletPublicMetadataStore(context).read() ?: return@synchronized null
        val address = TronPublicAddress.canonical(metadata.descriptor.address)
        // A new epoch starts on an address change or missing epoch. clear() drops cursors,
        // watermarks, the seen map and the pending set, and "started" becomes the lower bound for
        // what may be notified.
        if (
            preferences.getString("address", null) != address ||
            !preferences.contains("epoch")
        ) {
            val started = now()
            check(
                preferences.edit()
                    .clear()
                    .putBoolean("wanted", true)
                    .putBoolean("asked", true)
                    .putString("address", address)
                    .putString("epoch", UUID.randomUUID().toString())
                    .putLong("started", started)
                    .commit()
            )
        }
        NotificationScan(
            epoch = preferences.getString("epoch", null)!!,
            address = address,
            started = preferences.getLong("started", now())
        )
    }

    /**
     * A scan stays valid only while notifications remain enabled, its epoch is unchanged, the
     * profile still exists and the wallet address still matches. Any failure reading the profile
     * list counts as not current.
     */
    fun current(scan: NotificationScan): Boolean =
        settings().enabled &&
            preferences.getString("epoch", null) == scan.epoch &&
            runCatching {
                WalletProfileStore(context).read().profiles.any { it.id == profileId }
            }.getOrDefault(false) &&
            WalletPublicMetadataStore(context).read()?.descriptor?.address == scan.address

    fun page(scan: NotificationScan, asset: TronAsset): NotificationPage = synchronized(lock) {
        NotificationPage(
            cursor = preferences.getString("cursor_$asset", null),
            watermark = preferences.getLong("watermark_$asset", scan.started),
            newest = preferences.getLong("newest_$asset", scan.started)
        )
    }

    fun resetPage(scan: NotificationScan, asset: TronAsset) = synchronized(lock) {
        if (current(scan)) check(
            preferences.edit()
                .remove("cursor_$asset")
                .remove("newest_$asset")
                .commit()
        )
    }

    fun observePage(
        scan: NotificationScan,
        asset: TronAsset,
        previous: NotificationPage,
        page: TronHistoryPage
    ) = synchronized(lock) {
        if (!current(scan)) return@synchronized
        // Reads back a 10-minute overlap to catch late-indexed transfers. For example, with
        // started=1_000 and watermark=2_000_000, floor=1_400_000. Transfers older than the floor
        // are ignored.
        val floor = maxOf(scan.started, previous.watermark - LOOKBACK_MS)
        val notices = page.transfers
            .filter { it.timestamp >= floor }
            .mapNotNull { confirmedTransferNotice(scan.address, it) }
        // An empty page falls back to the previous watermark, so newest never moves backward.
        val newest = maxOf(previous.newest, page.transfers.maxOfOrNull { it.timestamp } ?: previous.watermark)
        // Paging stops when the history runs out or the page already reaches below the floor. Only
        // then does the watermark advance to newest; otherwise the cursor is kept so the next call
        // continues deeper.
        val completed = page.cursor == null ||
            page.oldestTimestamp != null &&
            page.oldestTimestamp < floor
        val editor = preferences.edit().putLong("newest_$asset", newest)
        if (completed) editor.remove("cursor_$asset").putLong("watermark_$asset", newest)
        else editor.putString("cursor_$asset", page.cursor)
        check(editor.commit())
        deliver(scan, notices)
    }

    fun observeSubmitted(entries: List<SubmittedTransfer>) {
        // begin() is called before taking the lock; it takes the same lock itself.
        val scan = begin() ?: return
        synchronized(lock) {
            if (!current(scan)) return@synchronized
            val seenPending = preferences.getStringSet("pending", emptySet()).orEmpty()
            val relevant = entries.filter { it.owner == scan.address }
            val notices = relevant
                .filter { shouldNotifyTransfer(it.created, scan.started, it.id in seenPending) }
                .mapNotNull { submittedTransferNotice(it, now()) }
            check(
                preferences.edit()
                    .putStringSet("pending", relevant.filter { !it.terminal }.map { it.id }.toSet())
                    .commit()
            )
            deliver(scan, notices)
        }
    }

    private fun deliver(scan: NotificationScan, notices: List<WalletNotice>) {
        if (notices.isEmpty() || !current(scan)) return
        val seen = runCatching {
            // A corrupt "seen" value is treated as empty rather than failing delivery.
            JSONObject(preferences.getString("seen", "{}")!!)
        }.getOrElse { JSONObject() }
        // Duplicates inside the batch collapse by key. Sorting by timestamp posts older activity
        // first.
        val fresh = notices.distinctBy { it.key }.filterNot { seen.has(it.key) }.sortedBy { it.timestamp }
        fresh.forEach {
            // Keys are marked seen before the filter check below. A notice hidden as a small
            // transfer, or skipped because the scan went stale, is therefore never posted later.
            seen.put(it.key, now())
        }
        val recent = seen.keys().asSequence().toList()
            .sortedByDescending { seen.getLong(it) }
            .take(4096)
        val trimmed = JSONObject()
        recent.forEach { trimmed.put(it, seen.getLong(it)) }
        check(preferences.edit().putString("seen", trimmed.toString()).commit())
        val filter = SmallTransferFilterStore(context).read()
        fresh.forEach {
            val incoming = it.incoming
            // The scan is re-checked for every notice, because posting can outlast a profile
            // switch or an address change.
            if (current(scan) && (incoming == null || !filter.hides(scan.address, incoming)))
                post(it)
        }
    }

    private fun post(notice: WalletNotice) {
        val intent = Intent(context, MainActivity::class.java)
            .setAction(OPEN_ACTIVITY)
            .setData(Uri.parse("ralnotor://activity/$profileId/${Uri.encode(notice.key)}"))
            .putExtra(PROFILE_ID, profileId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Shown on a secure lock screen in place of the private notification, so no transfer
        // details appear there.
        val hidden = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_wallet_notification)
            .setContentTitle("RalnoTor")
            .setContentText(WalletLanguages.resources(context).getString(R.string.new_wallet_activity_753ae))
            .build()
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_wallet_notification)
            .setContentTitle(notice.title.resolve(WalletLanguages.resources(context)))
            .setContentText(notice.message.resolve(WalletLanguages.resources(context)))
            .setContentIntent(pending)
            .setSubText(runCatching {
                WalletProfileStore(context).read().profiles.firstOrNull { it.id == profileId }?.name
            }.getOrNull())
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(hidden)
            .setGroup("wallet-activity")
            .setOnlyAlertOnce(true)
            .build()
        // The tag combines profile and notice key, so the same notice reposted replaces itself and
        // profiles never collide. Errors from notify are swallowed.
        runCatching { manager.notify("$profileId/${notice.key}", 1, notification) }
    }

    companion object {
        const val CHANNEL = "wallet-lab-activity-v1"
        const val OPEN_ACTIVITY = "app.ralnotor.wallet.beta.OPEN_ACTIVITY"
        const val PROFILE_ID = "wallet_profile_id"
        /**
         * Held in the companion object, so every instance in the process shares one lock and
         * profiles cannot interleave state changes.
         */
        private val lock = Any()
        private const val LOOKBACK_MS = 10L * 60_000L
    }
}
