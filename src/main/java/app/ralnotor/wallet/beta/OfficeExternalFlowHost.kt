/*
 * Runs external scanner and credential windows one at a time, keeping the open window's ticket in
 * active and forwarding lifecycle events to the runtime with it. Entry points first forget a
 * ticket the runtime no longer reports as pending. They start only while the host is open and
 * idle. Callback results pass through dispatch before they touch active or the runtime. After
 * close, results are not handed to the runtime, and prepared scans or challenges are cancelled
 * instead of launched.
 */
package app.ralnotor.wallet.beta

/**
 * Host for provider-owned scanner and credential windows. At most one external
 * window is active at a time; results are handed back through [dispatch].
 */
internal class OfficeExternalFlowHost(
    private val runtime: OfficeRuntime,
    private val scanner: OfficeScannerPort,
    private val credential: OfficeCredentialPort,
    private val dispatch: (() -> Unit) -> Unit,
    private val creation: OfficeCreationPort? = null
) {
    /**
     * Ticket of the window now open; while it is non-null, no new scan or credential flow starts.
     */
    private var active: OfficeExternalTicket? = null
    /**
     * Once set it never resets, so lifecycle calls become no-ops and late results are not passed
     * on.
     */
    private var closed = false

    fun resume() {
        if (closed) return
        runtime.resume(active)
        forgetConsumed()
    }

    fun pause() {
        if (closed) return
        runtime.pause(active)
        forgetConsumed()
    }

    fun stop() {
        if (closed) return
        runtime.suspend(active)
        forgetConsumed()
    }

    fun close() {
        if (closed) return
        closed = true
        active?.let { runtime.cancelExternal(it) }
        active = null
    }

    private fun forgetConsumed() {
        val ticket = active ?: return
        // Frees the slot when the runtime no longer reports the window as pending, so a consumed
        // ticket cannot block the next flow.
        if (!runtime.externalPending(ticket)) active = null
    }

    fun scan() {
        forgetConsumed()
        if (closed || active != null) return
        runtime.prepareScan { prepared ->
            dispatch {
                // Host state may change between prepareScan and this dispatched block, so the
                // check repeats; a prepared scan that cannot launch is cancelled, not leaked.
                if (closed || active != null) runtime.cancelPreparedScan(prepared)
                else launchScanner(prepared)
            }
        }
    }

    private fun launchScanner(prepared: OfficeUiTicket) {
        // A null ticket means no window opens and active stays as it was.
        val ticket = runtime.beginScannerWindow(prepared) ?: return
        launchScannerTicket(ticket)
    }

    fun scanPaynaraTHB() {
        forgetConsumed()
        if (closed || active != null) return
        val ticket = runtime.beginPaynaraScannerWindow() ?: return
        launchScannerTicket(ticket)
    }

    private fun launchScannerTicket(ticket: OfficeExternalTicket) {
        // Set before launch, so a repeated call made while launch is running is already rejected.
        active = ticket
        try {
            scanner.launch { result ->
                val bounded = result?.takeIf { it.length <= 32 * 1024 }
                dispatch {
                    if (!closed) runtime.scannerResult(ticket, bounded)
                    // Clears only if active still holds this ticket, so a newer window is never
                    // forgotten.
                    if (active == ticket && !runtime.externalPending(ticket)) active = null
                }
            }
        } catch (_: Exception) {
            // A launch that throws cancels the window and frees the slot.
            runtime.cancelExternal(ticket)
            if (active == ticket) active = null
        }
    }

    fun signIn() {
        forgetConsumed()
        // presentChallenge is passed to the runtime as the callback that receives the challenge.
        if (!closed && active == null) runtime.beginLogin(::presentChallenge)
    }

    fun register(invite: String) {
        forgetConsumed()
        if (!closed && active == null)
            runtime.startRegistration(invite, ::presentChallenge)
    }

    fun recover(subject: String, code: String) {
        forgetConsumed()
        if (!closed && active == null)
            runtime.startRecovery(subject, code, ::presentChallenge)
    }

    internal fun presentChallenge(challenge: OfficeChallenge?) {
        // No challenge means there is nothing to show and active is left alone.
        if (challenge == null) return
        dispatch {
            if (closed) {
                runtime.cancelLogin(challenge)
                return@dispatch
            }
            runtime.beginCredentialWindow(challenge)?.let { ticket ->
                active = ticket
                try {
                    if (challenge.creation) {
                        // A missing creation port throws here and lands in the catch below.
                        val launcher = creation ?: error("Credential creation unavailable")
                        launcher.launch(challenge.options) { result ->
                            when (result) {
                                is OfficeCreationResult.Created ->
                                    deliverResult(challenge, ticket, result.assertion)
                                is OfficeCreationResult.Failed ->
                                    deliverResult(challenge, ticket, null, result.issue)
                            }
                        }
                    } else {
                        credential.launch(challenge.options) { assertion ->
                            deliverResult(challenge, ticket, assertion)
                        }
                    }
                } catch (_: Exception) {
                    // Device enrollment reports the failure to the runtime as FAILED; other flows
                    // cancel the window silently.
                    if (challenge.flow == OfficeAuthFlow.DEVICE_ENROLLMENT) {
                        deliverResult(
                            challenge,
                            ticket,
                            null,
                            OfficeEnrollmentIssue.FAILED
                        )
                    } else {
                        runtime.cancelExternal(ticket)
                        if (active == ticket) active = null
                    }
                }
            }
        }
    }

    private fun deliverResult(
        challenge: OfficeChallenge,
        ticket: OfficeExternalTicket,
        assertion: String?,
        failure: OfficeEnrollmentIssue? = null
    ) {
        /* Compare UTF-8 bytes too, so astral-plane text cannot pass the UTF-16
           length check but still exceed the 256 KiB cap. */
        val bounded = assertion?.takeIf {
            // Over either limit the assertion becomes null and is passed on as null.
            it.length <= 256 * 1024 &&
                it.toByteArray(Charsets.UTF_8).size <= 256 * 1024
        }
        dispatch {
            if (!closed) {
                // A failure is sent only for device enrollment; otherwise the possibly-null
                // assertion goes to credentialResult.
                if (failure != null && challenge.flow == OfficeAuthFlow.DEVICE_ENROLLMENT) {
                    runtime.credentialFailure(ticket, failure)
                } else {
                    runtime.credentialResult(ticket, bounded)
                }
            }
            if (active == ticket && !runtime.externalPending(ticket)) active = null
        }
    }
}
