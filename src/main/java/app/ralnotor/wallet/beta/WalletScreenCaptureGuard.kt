/*
 * Keeps FLAG_SECURE set while the current screen needs protection, and clears it only after an
 * unprotected screen has been drawn while in the foreground. Callers flag a screen change first,
 * then report whether the composed screen needs protection. Every protect call bumps a generation
 * counter and removes any pending draw listener, so a lift already queued is dropped. Closing
 * re-protects the window.
 */
package app.ralnotor.wallet.beta

import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager

class WalletScreenCaptureGuard(
    private val window: Window,
    private val onProtectionChanged: (Boolean) -> Unit = {},
) : AutoCloseable {
    private var protectedComposition = true
    private var foreground = false
    private var protectedWindow = true
    private var generation = 0
    private var pendingDraw: Pair<ViewTreeObserver, ViewTreeObserver.OnDrawListener>? = null

    init {
        protect()
    }

    fun beforeScreenChange() {
        protectedComposition = true
        protect()
    }

    fun onScreenComposed(protect: Boolean) {
        protectedComposition = protect
        update()
    }

    fun setForeground(value: Boolean) {
        foreground = value
        if (value) {
            update()
        } else if (protectedComposition || pendingDraw != null) {
            protect()
        }
    }

    private fun update() {
        if (protectedComposition) {
            protect()
        } else if (foreground && protectedWindow && pendingDraw == null) {
            // The generation at registration; any protect call before the posted check runs turns
            // this lift into a no-op.
            val ticket = generation
            val decor = window.decorView
            val observer = decor.viewTreeObserver
            // Protection is lifted only after the unprotected content has been drawn.
            val listener = ViewTreeObserver.OnDrawListener {
                decor.post {
                    if (generation != ticket) {
                        return@post
                    }
                    cancelPendingDraw()
                    if (foreground && !protectedComposition) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        onProtectionChanged(false)
                        protectedWindow = false
                    }
                }
            }
            pendingDraw = observer to listener
            observer.addOnDrawListener(listener)
            decor.invalidate()
        }
    }

    private fun protect() {
        generation += 1
        cancelPendingDraw()
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onProtectionChanged(true)
        protectedWindow = true
    }

    private fun cancelPendingDraw() {
        pendingDraw?.let { (observer, listener) ->
            if (observer.isAlive) {
                observer.removeOnDrawListener(listener)
            }
        }
        pendingDraw = null
    }

    override fun close() {
        foreground = false
        protect()
    }
}

/**
 * Screens that show or take the backup words must be protected from screen capture.
 */
internal fun WalletLabState.requiresSecureScreen(): Boolean = when (this) {
    is WalletLabState.BackupWords,
    is WalletLabState.VerifyBackup,
    is WalletLabState.Restore,
    -> true
    // Every other state is listed without an else branch, so a new state must be classified before
    // this compiles.
    WalletLabState.Welcome,
    WalletLabState.Safety,
    WalletLabState.ExistingVaultLocked,
    is WalletLabState.Busy,
    is WalletLabState.Ready,
    is WalletLabState.Error,
    -> false
}
