/*
 * Holds at most one pending login ticket and one session, and every public method runs under the
 * instance lock. beginLogin drops any session and issues a ticket. completeLogin accepts only that
 * exact ticket at the current generation, checks the authenticated values, and then builds a
 * session. Begin, cancel, logout, wallet changes and failed completions each bump generation, so
 * older tickets stop matching. Each new or re-keyed session gets an epoch made from the instance
 * id and the generation.
 */
package app.ralnotor.wallet.beta

import java.util.UUID

/** A wallet is an optional authorized context. */
class PaymentAccountSessionGate : PaymentAccountPort {
    private val instance = UUID.randomUUID().toString()
    private var generation = 0L
    private var pending: PaymentLoginTicket? = null
    private var session: PaymentAccountSession? = null

    @Synchronized
    override fun current(): PaymentAccountSession? = session

    @Synchronized
    fun beginLogin(
        expectedSubjectId: String?,
        environment: String,
        wallet: PaymentWalletContext? = null,
    ): PaymentLoginTicket {
        expectedSubjectId?.let(::orderToken)
        orderToken(environment)
        wallet?.let(::checkWallet)
        session = null
        generation += 1
        return PaymentLoginTicket(generation, expectedSubjectId, environment, wallet).also { pending = it }
    }

    @Synchronized
    fun completeLogin(
        ticket: PaymentLoginTicket,
        authenticatedSubjectId: String,
        authenticatedEnvironment: String,
    ): Boolean {
        // Checks identity as well as generation, so a superseded ticket is refused even if it is
        // equal in value; refusal returns false without touching any state.
        if (pending !== ticket || generation != ticket.generation) return false
        pending = null
        val valid = runCatching {
            orderToken(authenticatedSubjectId)
            orderToken(authenticatedEnvironment)
            require(authenticatedEnvironment == ticket.environment)
            ticket.expectedSubjectId?.let { require(it == authenticatedSubjectId) }
        }.isSuccess
        if (!valid) {
            // A failed check invalidates the ticket's generation and leaves no session.
            generation += 1
            session = null
            return false
        }
        session = PaymentAccountSession(
            subjectId = authenticatedSubjectId,
            walletProfileId = ticket.wallet?.profileId,
            ownerAddress = ticket.wallet?.ownerAddress,
            sessionEpoch = "$instance:$generation",
            environment = authenticatedEnvironment,
        )
        return true
    }

    @Synchronized
    fun cancelLogin(ticket: PaymentLoginTicket): Boolean {
        if (pending !== ticket) return false
        pending = null
        session = null
        generation += 1
        return true
    }

    @Synchronized
    fun logout() {
        pending = null
        session = null
        generation += 1
    }

    @Synchronized
    fun walletChanged(wallet: PaymentWalletContext?) {
        wallet?.let(::checkWallet)
        pending = null
        generation += 1
        // Keeps the subject but gives the session a new epoch; if there is no session, nothing is
        // created.
        session = session?.copy(
            walletProfileId = wallet?.profileId,
            ownerAddress = wallet?.ownerAddress,
            sessionEpoch = "$instance:$generation",
        )
    }

    @Synchronized
    override fun rejectUnauthorized(expected: PaymentAccountSession) {
        // Uses data-class equality, so a session replaced by a newer login or a wallet change
        // differs in epoch and survives.
        if (session != expected) return
        logout()
    }

    private fun checkWallet(wallet: PaymentWalletContext) {
        orderToken(wallet.profileId)
        canonicalOrderAddress(wallet.ownerAddress)
    }
}
