package app.ralnotor.wallet.beta

/** Allows one authentication prompt at a time, settled by the ticket handed out in [begin]. */
internal class AuthenticationGate {
    private var generation = 0L
    private var pending: Long? = null
    private var closed = false

    val isPending: Boolean get() = pending != null

    /**
     * Returns null while closed or while another prompt is pending.
     */
    fun begin(): Long? {
        if (closed || pending != null) return null
        generation += 1
        pending = generation
        return generation
    }

    /**
     * A ticket from an earlier or cancelled prompt never clears a newer pending one.
     */
    fun complete(ticket: Long): Boolean =
        !closed && pending == ticket && run { pending = null; true }

    fun cancel() {
        pending = null
    }

    fun close() {
        cancel()
        closed = true
    }
}
