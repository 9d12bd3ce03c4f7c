// The host's part under Robolectric, for the start and the tests: the phone that launches the app as the launcher
// would, keeps its main looper and clock running, runs the jobs the app scheduled once due, follows the activities the
// app starts, and lets a person read the screen, tap a text, type into a field, scan a code and go back; it shows the
// notifications the app posts and what it copies, as the phone's shade and clipboard would; its Settings app opens
// over the app, which goes to the background until back returns to it.
package app.ralnotor.wallet.beta

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import standin.AndroidKeyStoreStandIn
import standin.CodeScannerStandIn
import standin.CustomTabsStandIn
import standin.StandInServer

class PhoneScreen {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private val jobsSeen = HashMap<Int, Long>()
    private val notifications = checkNotNull(app.getSystemService(NotificationManager::class.java))
    private val notificationsSeen = HashSet<Notification>()
    private var clipSeen: String? = null
    /** The phone's Settings app as the app opened it, while it is the top screen. */
    private var settings: Intent? = null

    init {
        // What the device and the network provide.
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
        CustomTabsStandIn.install()
        installSettings()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS, Manifest.permission.POST_NOTIFICATIONS)
        // A new phone gets a new Compose UI dispatcher: the one kept from an earlier run on this thread may wait for
        // a dispatch that was dropped with that run's looper queue, and would never recompose again.
        ReflectionHelpers.getStaticField<ThreadLocal<*>>(AndroidUiDispatcher::class.java, "currentThread").remove()
        // Frames come on the clock as on a phone: a popup (menu) polls its place every frame, and
        // frames drawn at once would never let the clock move on.
        ShadowChoreographer.setPaused(true)
    }

    val activity: Activity get() = stack.last().get()

    /** What the person sees on top: the phone's settings, the app's top activity or the home screen. */
    val top: String get() = settings?.let { "the phone's settings (${it.action})" }
        ?: stack.lastOrNull()?.get()?.javaClass?.simpleName ?: "the phone's home screen (launch)"

    /** The phone's Settings app: a system package whose screen answers the settings the app may open. */
    private fun installSettings() {
        val screen = ActivityInfo().apply {
            packageName = SETTINGS
            name = "$SETTINGS.Settings"
            exported = true
            applicationInfo = ApplicationInfo().apply { packageName = SETTINGS; flags = ApplicationInfo.FLAG_SYSTEM }
        }
        shadowOf(app.packageManager).addOrUpdateActivity(screen)
        val actions = listOf(Settings.ACTION_BIOMETRIC_ENROLL, Settings.ACTION_SECURITY_SETTINGS, Settings.ACTION_SETTINGS)
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName(SETTINGS, screen.name), IntentFilter().apply {
            actions.forEach(::addAction)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    /** Taps the app's icon; over the phone's settings, the app's task comes back to the front. */
    fun launch(): PhoneScreen {
        if (settings != null) return back()
        val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        shadowOf(app).clearNextStartedActivities()
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return wait(300)
    }

    /** The texts on the screen, one line per element: [x] can be tapped, {x} is a field, [on] or [off] a switch. */
    fun texts(): List<String> = nodes().mapNotNull { node ->
        val text = label(node) ?: node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "on" else "off" }
            ?: return@mapNotNull null
        when {
            node.config.getOrNull(SemanticsActions.SetText) != null ->
                "{${text}: ${node.config.getOrNull(SemanticsProperties.EditableText) ?: ""}}"
            node.config.getOrNull(SemanticsActions.OnClick) != null -> "[$text]"
            else -> text
        }
    }

    fun shows(text: String): Boolean = nodes().any { label(it)?.contains(text) == true }

    fun tap(text: String): PhoneScreen {
        var tries = 0
        while (true) {
            val node = runCatching { find(text) { it.config.getOrNull(SemanticsActions.OnClick) != null } }.getOrElse { failure ->
                // A switch with its label in a text of its own beside it: the toggle after that label.
                val all = nodes()
                val at = all.indexOfFirst { label(it) == text }
                all.getOrNull(at + 1)?.takeIf { at >= 0 && it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
                    ?: return openNotification(text) ?: throw failure
            }
            if (node.config.getOrNull(SemanticsProperties.Disabled) == null) {
                checkNotNull(node.config.getOrNull(SemanticsActions.OnClick)?.action).invoke()
                return wait(300)
            }
            // Disabled: the person looks again a moment later, as the app may still be working, then gives up.
            check(++tries < 25) { "\"$text\" is disabled" }
            Thread.sleep(20)
            wait(100)
        }
    }

    /** What the phone shows outside the app's windows since the last call: new notifications, and new copied text. */
    fun news(): List<String> {
        val posted = notifications.activeNotifications.map { it.notification }.filter { notificationsSeen.add(it) }
            .map { "(notification) " + it.texts().joinToString(": ") }
        val clip = app.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.toString()
        val copied = listOfNotNull(clip?.takeIf { it != clipSeen }?.let { "(copied) $it" }).also { clipSeen = clip }
        return posted + copied
    }

    /**
     * Taps the notification whose title or text holds [text], as in the shade: its content intent goes to a running
     * activity of its class through onNewIntent when its flags say so (single top, or clear top), else starts a new one.
     */
    private fun openNotification(text: String): PhoneScreen? {
        val posted = notifications.activeNotifications.firstOrNull { posted -> posted.notification.texts().any { it?.contains(text) == true } }
            ?: return null
        val intent = shadowOf(posted.notification.contentIntent ?: return null).savedIntent
        if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(posted.tag, posted.id)
        val running = stack.indexOfLast { it.get().javaClass.name == intent.component?.className }
        val clearTop = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0
        if (running >= 0 && intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 && (clearTop || running == stack.lastIndex)) {
            stack.drop(running + 1).forEach { it.get().finish() }
            followActivities()
            stack.last().newIntent(intent)
        } else {
            app.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return wait(300)
    }

    /** A notification's title and text, as the shade shows them. */
    private fun Notification.texts(): List<CharSequence?> = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { extras.getCharSequence(it) }

    /** Types [value] into the field labelled [field], or into the only field on the screen. */
    fun type(field: String?, value: String): PhoneScreen {
        val node = if (field == null) {
            nodes().single { it.config.getOrNull(SemanticsActions.SetText) != null }
        } else {
            runCatching { find(field) { it.config.getOrNull(SemanticsActions.SetText) != null } }.getOrElse { failure ->
                // A secret field keeps its label out of its own semantics: the field after that label.
                val all = nodes()
                val at = all.indexOfFirst { label(it) == field }.takeIf { it >= 0 } ?: throw failure
                all.drop(at + 1).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            }
        }
        checkNotNull(node.config.getOrNull(SemanticsActions.SetText)?.action).invoke(AnnotatedString(value))
        return wait(300)
    }

    fun scan(text: String?): PhoneScreen {
        if (text == null) CodeScannerStandIn.cancel() else CodeScannerStandIn.supply(text)
        return wait(300)
    }

    fun back(): PhoneScreen {
        if (settings != null) {
            // Back from the phone's settings: the app comes to the front again.
            settings = null
            stack.lastOrNull()?.restart()?.resume()
        } else {
            stack.lastOrNull()?.get()?.onBackPressed()
        }
        return wait(300)
    }

    /** Lets [millis] pass on the phone: frames, the app's timers, due jobs and started or finished activities. */
    fun wait(millis: Long): PhoneScreen {
        var left = millis
        do {
            val step = minOf(left, 100L)
            // Compose's own apply notifications run on a process-wide dispatcher that an earlier run can leave stuck.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
            followActivities()
            runDueJobs()
        } while (left > 0)
        return this
    }

    private fun followActivities() {
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            if (started.component?.packageName == SETTINGS) {
                // The phone's settings open over the app, which goes to the background.
                stack.lastOrNull()?.pause()?.stop()
                settings = started
                continue
            }
            val target = started.component?.className?.let { name -> runCatching { Class.forName(name) }.getOrNull() }
            if (target == null || !Activity::class.java.isAssignableFrom(target) || started.component?.packageName != app.packageName) {
                println("(the phone opens ${started.action ?: ""} ${started.dataString ?: ""} outside the app)")
                continue
            }
            stack.lastOrNull()?.pause()?.stop()
            @Suppress("UNCHECKED_CAST")
            stack.addLast(Robolectric.buildActivity(target as Class<Activity>, started).setup())
        }
        while (stack.isNotEmpty() && (activity.isFinishing || activity.isDestroyed)) {
            val finished = stack.removeLast()
            if (!finished.get().isDestroyed) finished.pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()
        }
    }

    private fun runDueJobs() {
        val scheduler = checkNotNull(app.getSystemService(JobScheduler::class.java))
        val now = SystemClock.elapsedRealtime()
        for (job in scheduler.allPendingJobs) {
            val since = jobsSeen.getOrPut(job.id) { now }
            val due = if (job.isPeriodic) job.intervalMillis else job.minLatencyMillis
            if (now - since < due) continue
            jobsSeen[job.id] = now
            if (!job.isPeriodic) scheduler.cancel(job.id)
            val service = Robolectric.setupService(Class.forName(job.service.className) as Class<out JobService>)
            service.onStartJob(jobParameters(job.id, job.extras))
        }
    }

    private fun jobParameters(id: Int, extras: android.os.PersistableBundle): JobParameters {
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        var idGiven = false
        val args = constructor.parameterTypes.map { type ->
            when (type) {
                Int::class.javaPrimitiveType -> if (idGiven) 0 else id.also { idGiven = true }
                Boolean::class.javaPrimitiveType -> false
                android.os.PersistableBundle::class.java -> extras
                android.os.Bundle::class.java -> android.os.Bundle()
                else -> null
            }
        }
        constructor.isAccessible = true
        return constructor.newInstance(*args.toTypedArray()) as JobParameters
    }

    private fun find(text: String, usable: (SemanticsNode) -> Boolean): SemanticsNode {
        repeat(20) {
            val all = nodes()
            (all.firstOrNull { label(it) == text && usable(it) } ?: all.firstOrNull { label(it)?.contains(text) == true && usable(it) })
                ?.let { return it }
            // Not on the screen: the person scrolls down and looks again.
            val scrollable = all.filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            if (scrollable.isEmpty()) return@repeat
            scrollable.forEach { it.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 600f) }
            wait(100)
        }
        error("Nothing to use labelled \"$text\" on the screen:\n" + texts().joinToString("\n"))
    }

    private fun label(node: SemanticsNode): String? {
        val parts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        return parts.filter { it.isNotBlank() }.joinToString(" ").takeIf { it.isNotEmpty() }
    }

    /** Every element of the top activity's windows (its dialogs and menus are windows of their own), top window first. */
    private fun nodes(): List<SemanticsNode> {
        val top = stack.lastOrNull()?.get()?.takeIf { settings == null } ?: return emptyList()
        val views = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList().asReversed()
        return views.filter { it.isAttachedToWindow && (it === top.window.decorView || owner(it) === top) }.flatMap { root ->
            composeViews(root).flatMap { flatten(it.semanticsOwner.rootSemanticsNode) }
        }
    }

    private fun owner(root: View): Activity? =
        generateSequence(root.context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()

    private fun composeViews(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }

    private companion object {
        const val SETTINGS = "standin.settings"
    }
}
