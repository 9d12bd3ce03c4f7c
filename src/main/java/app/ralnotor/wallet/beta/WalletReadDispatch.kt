/*
 * Interface for posting, delaying and cancelling tasks, plus a main-thread check.
 */
package app.ralnotor.wallet.beta

internal interface WalletReadDispatch {
    fun post(task: Runnable)

    fun postDelayed(task: Runnable, delayMillis: Long)

    fun removeCallbacks(task: Runnable)

    fun removeAll()

    fun checkMainThread()
}
