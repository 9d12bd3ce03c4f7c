// Stand-in for the web browser that shows the identity check in a Custom Tab, under Robolectric (which has no
// browser): install() registers a browser package (a view activity for http/https and a Custom Tabs service),
// answers the app's binding to that service with a working service, and records each URL the app asks it to open.
package standin

import android.app.Activity
import android.app.Instrumentation
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

object CustomTabsStandIn {
    const val PACKAGE = "standin.browser"
    private val tab = ComponentName(PACKAGE, "$PACKAGE.Tab")
    private val connection = ComponentName(PACKAGE, "$PACKAGE.Connection")
    private val urls = ArrayList<String>()

    /** The URLs the app asked the browser to open, oldest first. */
    val opened: List<String> get() = synchronized(urls) { urls.toList() }

    fun install() {
        synchronized(urls) { urls.clear() }
        val app = RuntimeEnvironment.getApplication()
        val packages = shadowOf(app.packageManager)
        packages.addActivityIfNotPresent(tab)
        packages.addIntentFilterForActivity(tab, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
        packages.addServiceIfNotPresent(connection)
        packages.addIntentFilterForService(connection, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE), connection, Service().onBind(Intent())
        )
        // The tab itself: a view intent addressed to this package opens the URL here instead of starting an activity.
        ShadowInstrumentation.getInstrumentation().addMonitor(object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult? {
                if (intent.action != Intent.ACTION_VIEW || intent.`package` != PACKAGE) return null
                synchronized(urls) { urls += intent.dataString.orEmpty() }
                return Instrumentation.ActivityResult(Activity.RESULT_OK, null)
            }
        })
    }

    /** The browser's Custom Tabs service: accepts sessions; the tab opens whatever URL it is given. */
    private class Service : CustomTabsService() {
        override fun warmup(flags: Long) = true
        override fun newSession(sessionToken: CustomTabsSessionToken) = true
        override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: MutableList<Bundle>?) = true
        override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
        override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = false
        override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
        override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = RESULT_FAILURE_DISALLOWED
        override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
        override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
    }
}
