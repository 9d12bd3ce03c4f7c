/*
 * Opens the identity verification page in a Custom Tabs browser, using a ticket prepared by
 * OfficeRuntime, and only while the activity is in the foreground. open asks the runtime for a
 * ticket, binds to a Custom Tabs service and launches the URL once connected, while resume, pause
 * and close set the foreground and closed flags. Any ticket dropped before launch goes back
 * through diditBrowserFailed, and a 30-second timer abandons a bind that never connects.
 */
package app.ralnotor.wallet.beta

import android.content.ComponentName
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection

internal class OfficeDiditBrowser(
    private val activity: ComponentActivity,
    private val runtime: OfficeRuntime
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var connection: CustomTabsServiceConnection? = null
    private var bound = false
    private var ticket: OfficeDiditBrowserTicket? = null
    private var foreground = false
    private var closed = false
    /**
     * Set while a prepare call is in flight, so open does not start a second one.
     */
    private var requested = false
    private var timeout: Runnable? = null

    fun resume() {
        if (!closed) {
            foreground = true
        }
    }

    fun pause() {
        foreground = false
        abandon()
    }

    fun close() {
        closed = true
        foreground = false
        abandon()
    }

    /**
     * The ticket is cleared before unbinding, so a pending ticket is reported failed only once
     * even if abandon runs again.
     */
    private fun abandon() {
        requested = false
        val pending = ticket
        ticket = null
        unbind()
        if (pending != null) {
            runtime.diditBrowserFailed(pending)
        }
    }

    private fun unbind() {
        timeout?.let { mainHandler.removeCallbacks(it) }
        timeout = null
        val current = connection
        connection = null
        if (bound && current != null) {
            runCatching { activity.unbindService(current) }
        }
        bound = false
    }

    fun open() {
        // Calls are ignored while closed, in the background, or while a request or ticket is
        // already outstanding.
        if (closed || !foreground || requested || ticket != null) return
        requested = true
        runtime.prepareDiditBrowser { prepared ->
            mainHandler.post {
                requested = false
                if (prepared == null) return@post
                // State may have changed during preparation, so the ticket is checked again and
                // reported failed if it can no longer be used.
                if (closed || !foreground || !runtime.diditBrowserPending(prepared)) {
                    runtime.diditBrowserFailed(prepared)
                    return@post
                }
                ticket = prepared
                try {
                    bind(prepared)
                } catch (_: Exception) {
                    abandon()
                }
            }
        }
        // Clears the request flag if no ticket has been taken by then
        mainHandler.post {
            if (ticket == null) requested = false
        }
    }

    private fun bind(expected: OfficeDiditBrowserTicket) {
        // The timer abandons only if the same ticket is still waiting, so a later ticket is left
        // alone.
        val runnable = Runnable { if (ticket === expected) abandon() }
        timeout = runnable
        mainHandler.postDelayed(runnable, 30_000L)
        val packageName = CustomTabsClient.getPackageName(activity, null)
        if (packageName == null) {
            abandon()
            return
        }
        val next = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                // A replaced connection, a different package or a ticket that is no longer pending
                // leads to abandon instead of a launch.
                if (
                    closed ||
                    !foreground ||
                    connection !== this ||
                    ticket !== expected ||
                    name.packageName != packageName ||
                    !runtime.diditBrowserPending(expected)
                ) {
                    abandon()
                    return
                }
                try {
                    val session = client.newSession(null)
                    if (session == null) {
                        abandon()
                        return
                    }
                    val intent = CustomTabsIntent.Builder(session)
                        .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                        .build()
                    // Pins the intent to the bound package, so the URL opens in that browser.
                    intent.intent.setPackage(packageName)
                    runtime.launchDidit(expected) { url ->
                        intent.launchUrl(activity, Uri.parse(url))
                    }
                } catch (_: Exception) {
                    runtime.diditBrowserFailed(expected)
                } finally {
                    ticket = null
                    unbind()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                if (connection === this) abandon()
            }
        }
        connection = next
        // If binding is refused, the ticket is abandoned and reported failed.
        bound = CustomTabsClient.bindCustomTabsService(activity, packageName, next)
        if (!bound) abandon()
    }
}
