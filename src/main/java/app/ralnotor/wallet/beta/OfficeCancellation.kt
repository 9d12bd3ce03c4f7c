/*
 * Synchronized cancellation flag holding at most one action, which cancel runs once and then
 * clears.
 */
package app.ralnotor.wallet.beta

internal class OfficeCancellation {
    private var action: (() -> Unit)? = null
    private var canceled = false
    @Synchronized fun cancel() {
        canceled = true
        action?.invoke()
        action = null
    }
    /**
     * Attaching after cancel throws IllegalStateException, so a late action is never stored.
     */
    @Synchronized fun attach(block: () -> Unit) = check(!canceled).also { action = block }
    @Synchronized fun detach() { action = null }
    @Synchronized fun check() { check(!canceled) }
}
