/*
 * Runs wallet read tasks on the Android main thread through one Handler, so posting, delaying and
 * cancelling all share one queue; checkMainThread throws IllegalStateException when called from
 * any other thread.
 */
package app.ralnotor.wallet.beta

import android.os.Handler
import android.os.Looper

internal class AndroidWalletReadDispatch : WalletReadDispatch {
    private val handler = Handler(Looper.getMainLooper())

    override fun post(task: Runnable) {
        handler.post(task)
    }

    override fun postDelayed(task: Runnable, delayMillis: Long) {
        handler.postDelayed(task, delayMillis)
    }

    override fun removeCallbacks(task: Runnable) = handler.removeCallbacks(task)
    override fun removeAll() = handler.removeCallbacksAndMessages(null)
    override fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper())
}
