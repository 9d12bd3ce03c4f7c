/*
 * Builds and owns the office payment runtime for the screen's lifetime. It wires a SQLite intent
 * store, several HTTPS clients, an account with secure sessions, the Didit and profile APIs, and a
 * Paynara THB client and journal into one OfficeRuntime. If the base URL is blank or any step
 * throws, runtime stays null. Runtime changes bump an observable revision on the main thread, and
 * clearing the model closes the runtime and drops pending posts.
 */
package app.ralnotor.wallet.beta

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.IntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.AndroidViewModel
import java.io.Closeable
import java.io.File

private const val OFFICE_API_BASE_URL = "https://wallet.example/office-api"

class OfficePaymentModel(application: Application) : AndroidViewModel(application) {
    private val revision = mutableIntStateOf(0)
    private val main = Handler(Looper.getMainLooper())
    private var uiOwner: Any? = null
    /**
     * runCatching turns any rethrown construction failure into null, so callers must handle a
     * missing runtime.
     */
    internal val runtime: OfficeRuntime? = if (OFFICE_API_BASE_URL.isBlank()) {
        null
    } else {
        runCatching {
            // Collects each Closeable as it is created, so a failure part-way releases only what
            // already exists.
            val opened = ArrayList<Closeable>()
            try {
                // Milliseconds from System.nanoTime, so the clock measures elapsed time only and
                // ignores wall-clock changes.
                val clock = { System.nanoTime() / 1_000_000 }
                val store = OfficeSqliteStore(File(application.noBackupFilesDir, "office-payments/intent-v1.sqlite"))
                    .also { opened += it }
                val transport = OfficeHttps(OFFICE_API_BASE_URL).also { opened += it }
                val account = OfficeAccount(
                    transport,
                    "sandbox",
                    sessions = OfficeSecureSessionStore(application, "sandbox"),
                    deviceAuthKey = OfficePaynaraInstallationKey(),
                )
                val api = OfficeApi(OfficeHttps(OFFICE_API_BASE_URL).also { opened += it })
                val diditApi = OfficeDiditApi(OfficeHttps(OFFICE_API_BASE_URL).also { opened += it }, clock)
                val profileApi = OfficeProfileApi(OfficeHttps(OFFICE_API_BASE_URL).also { opened += it }, clock)
                val profile = OfficeProfileState(clock)
                val thbApi = OfficePaynaraTHBApi(
                    transport = OfficeHttps(OFFICE_API_BASE_URL, deadlineMs = 32_000L),
                    sandbox = true,
                    contractVerified = true,
                    obfuscationKey = "PAYNARA_OBFUSCATION_KEY_PLACEHOLDER".takeIf { it.isNotEmpty() },
                ).also { opened += it }
                val thbJournal = OfficePaynaraTHBJournal(
                    application.getSharedPreferences("office-paynara-thb-production-v1", android.content.Context.MODE_PRIVATE),
                )
                // Clearing opened on success hands ownership of every resource to the runtime. Its
                // changed callback posts to the main looper, so the revision state is only written
                // on the main thread.
                OfficeRuntime(
                    account = account,
                    api = api,
                    store = store,
                    monotonic = clock,
                    changed = { main.post { revision.intValue += 1 } },
                    paymentAuthority = profile,
                    diditLabelsSource = profile::labels,
                    diditScopeSource = profile::diditScope,
                    diditApi = diditApi,
                    diditPolicy = OfficeDiditPolicy(true, true, true),
                    profileApi = profileApi,
                    profileState = profile,
                    paynaraApi = thbApi,
                    paynaraJournal = thbJournal,
                ).also { opened.clear() }
            } catch (e: Exception) {
                // Close whatever was opened before the failure, newest first, then rethrow.
                opened.asReversed().forEach { runCatching { it.close() } }
                throw e
            }
        }.getOrNull()
    }

    val runtimeRevision: IntState get() = revision
    fun claimUi(owner: Any) { uiOwner = owner }
    /**
     * Compares by reference, so only the exact object passed to claimUi counts as owner.
     */
    fun ownsUi(owner: Any): Boolean = uiOwner === owner
    /**
     * If a stale owner releases late, a newer claim stays intact.
     */
    fun releaseUi(owner: Any) { if (uiOwner === owner) uiOwner = null }
    override fun onCleared() {
        runtime?.close()
        // Removes queued revision bumps so none run after the model is cleared.
        main.removeCallbacksAndMessages(null)
    }
}
