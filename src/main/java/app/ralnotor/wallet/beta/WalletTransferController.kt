/*
 * Runs a wallet's send flow and keeps a saved record of each transfer, exposing Compose state for
 * the screen. A transfer moves from newDraft to prepare, which builds a preview on a background
 * executor, then to confirm, which authenticates, signs, journals and broadcasts the transfer, and
 * later to checkStatus, which inspects it on a second executor. Background results come back
 * through the main-thread handler, and a result is applied only while the controller is open and
 * the epoch counter still matches the value taken when the work started. The in-memory submitted
 * list is reloaded from TransferJournal before most decisions, and any journal failure clears
 * journalHealthy, which blocks new sends.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.Executors

/**
 * Wait in milliseconds after an ordinary status check before checkStatus will run again.
 */
private const val StatusCheckInterval = 8_000L
/**
 * Margin in milliseconds past the later of attemptedAt and checkedAt that retryDelaySeconds also
 * waits out.
 */
private const val InspectionClockTolerance = 30_000L
private val DefaultInspectionClock: () -> Long = { System.currentTimeMillis() }

internal class WalletTransferController(
    context: Context,
    private val core: WalletCoreContract,
    private val vault: AndroidEntropyVault,
    private val network: WalletTransferNetwork = WalletNetwork(),
    private val onSubmitted: (List<SubmittedTransfer>) -> Unit = {},
    private val inspectionClock: () -> Long = DefaultInspectionClock,
) : AutoCloseable {
    var preview by mutableStateOf<TransferPreview?>(null)
        private set
    var sendingBusy by mutableStateOf(false)
        private set
    var checkingId by mutableStateOf<String?>(null)
        private set
    var notice by mutableStateOf<WalletText?>(null)
        private set
    var inspectionNotice by mutableStateOf<WalletText?>(null)
        private set
    private var inspectionNoticeId by mutableStateOf<String?>(null)
    var submitted by mutableStateOf<List<SubmittedTransfer>>(emptyList())
        private set

    // The persistent list of transfers; submitted is only a copy of what this journal last
    // returned.
    private val journal = TransferJournal(context, inspectionClock)
    var broadcastingId by mutableStateOf<String?>(null)
        private set
    private var focusedId by mutableStateOf<String?>(null)
    // Prepare and broadcast share this single thread, so their network calls run one at a time in
    // the order they were submitted.
    private val executor = Executors.newSingleThreadExecutor()
    // Status inspections use their own thread so they cannot queue behind a broadcast.
    private val inspectionExecutor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var closed = false
    // Bumped by each prepare, confirm, cancelPreview and close; a callback that captured an older
    // value drops its result.
    private var epoch = 0
    // True while an authentication prompt is open, so onBackground leaves that request in place.
    private var authenticating = false
    // An elapsedRealtime deadline in milliseconds; checkStatus does nothing before it.
    private var nextStatusCheckAt = 0L
    private var preparing = false
    private var journalHealthy = true
    // The revision and exclusions that the current preview was built against; confirm checks the
    // journal against these again.
    private var previewRevision = 0L
    private var previewSeparateFrom: Set<String> = emptySet()
    private var statusCheckSequence = 0L
    // Maps a transfer id to the sequence number of its last check and serves as the tie-breaker in
    // nextInspection.
    private val statusCheckOrder = mutableMapOf<String, Long>()

    // If the journal cannot be read at startup, the controller begins unhealthy and refuses sends
    // until a later read succeeds.
    init {
        try {
            submitted = journal.read()
        } catch (_: Exception) {
            journalHealthy = false
            notice = walletText(R.string.saved_transfer_status_could_not_be_694b5)
        }
    }

    val busy: Boolean
        get() = sendingBusy || checkingId != null

    // Advancing epoch orphans any prepare still running. sendingBusy is reset only while
    // preparing, so a broadcast or authentication that is in flight keeps the busy flag.
    fun cancelPreview() {
        epoch += 1
        preview = null
        if (preparing) {
            sendingBusy = false
            preparing = false
        }
    }

    // While the journal is unhealthy, its error notice is kept, so editing the draft cannot hide
    // it.
    fun draftChanged() {
        cancelPreview()
        if (journalHealthy && !sendingBusy) notice = null
    }

    fun pending(owner: String): SubmittedTransfer? =
        submitted.firstOrNull { it.owner == owner && it.blocksNewTransfer }

    // Entries with a submissionSequence of 0 or less are ignored, so an owner who has only those
    // entries has no latest submission.
    fun latestSubmission(owner: String): SubmittedTransfer? =
        submitted
            .filter { it.owner == owner && it.submissionSequence > 0 }
            .maxByOrNull { it.submissionSequence }

    // Gives 0 when the owner has no sequenced submission. prepare and confirm compare this value
    // with a draft's revision to detect a submission made in between.
    fun submissionRevision(owner: String): Long = latestSubmission(owner)?.submissionSequence ?: 0

    // Picks the due entry that was attempted or checked longest ago. Between equal times, the one
    // checked least recently by this controller wins, and an entry never checked here counts as 0,
    // so it goes first.
    fun nextInspection(owner: String): SubmittedTransfer? = submitted
        .filter { it.owner == owner && it.inspectionDue(inspectionClock()) }
        .minWithOrNull(
            compareBy<SubmittedTransfer> { maxOf(it.attemptedAt, it.checkedAt) }
                .thenBy { statusCheckOrder[it.id] ?: 0L }
        )

    // Prefers the focused transfer unless it is historical or acknowledged as unknown. Otherwise
    // it falls back to the first entry that blocks a new transfer, and ids in separateFrom are
    // skipped in both cases.
    fun displayed(owner: String, separateFrom: List<String> = emptyList()): SubmittedTransfer? =
        submitted.firstOrNull {
            it.owner == owner &&
                    it.id !in separateFrom &&
                    it.id == focusedId &&
                    !it.historical &&
                    !it.acknowledgedUnknown
        } ?: submitted.firstOrNull {
            it.owner == owner && it.id !in separateFrom && it.blocksNewTransfer
        }

    fun historicalWarnings(owner: String): List<SubmittedTransfer> =
        submitted.filter { it.owner == owner && it.requiresHistoricalAcknowledgement }

    fun isChecking(id: String): Boolean = checkingId == id

    fun statusNotice(id: String): WalletText? =
        if (inspectionNoticeId == id) inspectionNotice else null

    // Gives the seconds to show before a retry, rounding each wait up, and takes the larger of the
    // throttle and the tolerance window. Example: a throttle 2,500 ms away gives 3. An entry with
    // a latest time of 5,000, checked when the clock reads 20,000, reaches its deadline at 35,000,
    // which leaves 15,000 ms or 15 seconds, so 15 is returned.
    fun retryDelaySeconds(entry: SubmittedTransfer): Long {
        val throttleSeconds = ((nextStatusCheckAt - SystemClock.elapsedRealtime())
            .coerceAtLeast(0L) + 999L) / 1000L
        val observationDeadline = maxOf(entry.attemptedAt, entry.checkedAt) +
                InspectionClockTolerance
        val toleranceSeconds = ((observationDeadline - inspectionClock())
            .coerceAtLeast(0L) + 999L) / 1000L
        return maxOf(throttleSeconds, toleranceSeconds)
    }

    // Clears focus and notice only when the focused entry is terminal; a transfer that is still
    // open stays shown.
    fun dismissCompleted() {
        if (sendingBusy) return
        if (submitted.firstOrNull { it.id == focusedId }?.terminal == true) {
            focusedId = null
            notice = null
        }
    }

    // Gives null while closed, busy or unhealthy. Reloading first means the revision and warning
    // ids reflect the journal on disk, not a stale copy in memory.
    fun newDraft(owner: String): WalletSendDraft? {
        if (closed || sendingBusy) return null
        reloadSubmitted()
        if (!journalHealthy) return null
        draftChanged()
        focusedId = null
        val warnings = submitted
            .filter { it.owner == owner && (it.blocksNewTransfer || it.requiresHistoricalAcknowledgement) }
        return WalletSendDraft(
            owner = owner,
            revision = submissionRevision(owner),
            separateFrom = warnings.map(SubmittedTransfer::id)
        )
    }

    // Whether acknowledgement is allowed is decided by the journal; a refusal throws and shows a
    // notice that it cannot be acknowledged yet.
    fun acknowledgeUnknown(entry: SubmittedTransfer) {
        if (closed || sendingBusy || !journalHealthy) return
        try {
            submitted = journal.acknowledgeUnknown(entry.id, System.currentTimeMillis())
            cancelPreview()
            focusedId = null
            notice = null
        } catch (_: Exception) {
            notice = walletText(R.string.this_transfer_cannot_be_acknowledged_yet_e8f64)
        }
    }

    fun requireResolution(entry: SubmittedTransfer) {
        if (closed || sendingBusy || !journalHealthy) return
        try {
            submitted = journal.requireResolution(entry.id)
            cancelPreview()
            notice = null
        } catch (_: Exception) {
            notice = walletText(R.string.saved_transfer_status_could_not_be_d5c2c)
        }
    }

    // Re-reads the journal and requires the caller's ids to cover every current warning. A warning
    // that appeared after the user reviewed the list makes require throw, which returns false
    // without acknowledging anything.
    fun acknowledgeHistory(
        owner: String,
        ids: Set<String>,
        separateFrom: List<String> = emptyList()
    ): Boolean {
        if (closed || sendingBusy || !journalHealthy) return false
        return try {
            submitted = journal.read()
            val current = historicalWarnings(owner).filter { it.id !in separateFrom }
            require(current.all { it.id in ids })
            // Each acknowledgement is saved separately, so a failure partway through leaves the
            // earlier entries acknowledged.
            current.forEach { entry ->
                submitted = journal.acknowledgeUnknown(entry.id, System.currentTimeMillis())
            }
            notice = null
            true
        } catch (_: Exception) {
            notice = walletText(R.string.the_saved_history_changed_review_the_0cdc0)
            false
        }
    }

    // The gate used by both prepare and confirm. It fails if another submission raised the owner's
    // revision, if another transfer still blocks, or if historical results need review, and ids in
    // separateFrom are exempt from the last two checks.
    private fun readyToSend(
        owner: String,
        revision: Long,
        separateFrom: Set<String>
    ): Boolean {
        reloadSubmitted()
        if (!journalHealthy) return false
        if (revision != submissionRevision(owner)) {
            notice = walletText(R.string.check_the_previous_transfer_before_sending_6f409)
            return false
        }
        if (submitted.any {
                it.owner == owner && it.blocksNewTransfer && it.id !in separateFrom
            }
        ) {
            notice = walletText(R.string.check_the_previous_transfer_before_sending_6f409)
            return false
        }
        if (historicalWarnings(owner).any { it.id !in separateFrom }) {
            notice = walletText(R.string.review_the_saved_transfer_results_before_7bb4d)
            return false
        }
        return true
    }

    // The address must already be in canonical form after trimming and must differ from the owner.
    // Input that canonical would change is rejected rather than silently rewritten.
    fun prepare(
        owner: String,
        recipientInput: String,
        asset: TronAsset,
        amountInput: String,
        backupVerified: Boolean,
        revision: Long = submissionRevision(owner),
        separateFrom: Set<String> = emptySet()
    ) {
        if (closed || sendingBusy || !journalHealthy) return
        preview = null
        notice = null
        if (!backupVerified) {
            notice = walletText(R.string.verify_your_recovery_phrase_before_sending_a9ead)
            return
        }
        if (!readyToSend(owner, revision, separateFrom)) return
        val recipient: String
        val amount: String
        try {
            recipient = TronPublicAddress.canonical(recipientInput.trim())
            require(recipientInput.trim() == recipient && recipient != owner)
            amount = transferAmountUnits(amountInput)
        } catch (_: Exception) {
            notice = walletText(R.string.enter_a_valid_tron_address_and_3d824)
            return
        }
        sendingBusy = true
        preparing = true
        // Captures the epoch, so a later cancelPreview, draftChanged or close throws away this
        // preview when it arrives.
        val operation = ++epoch
        executor.submit {
            val result = runCatching {
                network.prepare(owner, recipient, asset, amount)
            }
            main.post {
                if (!closed && epoch == operation) {
                    sendingBusy = false
                    preparing = false
                    // Stores the revision and exclusions this preview was checked against, so that
                    // confirm checks the journal against them again.
                    previewRevision = revision
                    previewSeparateFrom = separateFrom
                    preview = result.getOrNull()
                    // Exactly one of preview and notice ends up non-null, depending on whether the
                    // network call succeeded.
                    notice = result.exceptionOrNull()?.safeTransferMessage()
                }
            }
        }
    }

    // Checks readiness again, because the journal may have changed after preview. The intent is
    // revalidated and a decryption cipher is obtained before the prompt is shown.
    fun confirm(authenticator: WalletAuthenticator) {
        val verified = preview
        if (verified == null || closed || sendingBusy || !journalHealthy ||
            !readyToSend(verified.intent.ownerAddress, previewRevision, previewSeparateFrom)
        ) return
        try {
            verified.intent.revalidate()
        } catch (_: Exception) {
            preview = null
            notice = walletText(R.string.this_preview_expired_review_a_fresh_7276d)
            return
        }
        val cipher = try {
            vault.prepareDecryptionCipher()
        } catch (_: Exception) {
            notice = walletText(R.string.could_not_unlock_this_wallet_12587)
            return
        }
        sendingBusy = true
        // sendingBusy stays true from here until the callback, the broadcast or a failure path
        // clears it.
        authenticating = true
        val operation = ++epoch
        try {
            authenticator.authenticate(
                WalletAuthenticationRequest(
                    cipher = cipher,
                    title = walletText(R.string.confirm_transfer_e9cc0),
                    subtitle = walletText(
                        R.string.public_asset_amount,
                        tokenAmount(parseUnits(verified.intent.amountUnits)),
                        verified.intent.assetId
                    ),
                    onSuccess = { authenticated ->
                        authenticating = false
                        if (closed || epoch != operation) {
                            // A stale or closed callback releases busy without signing anything.
                            sendingBusy = false
                            return@WalletAuthenticationRequest
                        }
                        try {
                            // Checked again after authentication, because another submission or
                            // warning may have been journaled while the prompt was open.
                            if (!readyToSend(
                                    verified.intent.ownerAddress,
                                    previewRevision,
                                    previewSeparateFrom
                                )
                            ) {
                                sendingBusy = false
                                preview = null
                                return@WalletAuthenticationRequest
                            }
                            // The decrypted entropy is used only inside use, so it is closed once
                            // signing returns or throws.
                            val signature = vault.decryptAuthenticated(authenticated).use { entropy ->
                                core.signTronIntent(verified.intent, entropy)
                            }
                            val transfer = SubmittedTransfer(
                                id = signature.txId.toHex(),
                                owner = signature.signerAddress,
                                to = verified.intent.recipientAddress,
                                asset = verified.intent.assetId,
                                amount = verified.intent.amountUnits,
                                fee = verified.intent.authorizedFeeCapSun,
                                raw = verified.intent.rawData.toHex(),
                                signature = signature.rsv.toHex(),
                                created = System.currentTimeMillis(),
                                estimatedFee = verified.feeEstimate?.sun?.toString()
                            )
                            // The journal is written before any broadcast, so a transfer that was
                            // signed is recorded before it can reach the network. If the save is
                            // refused for review, the journal stays healthy and is reloaded; any
                            // other failure marks it unhealthy and nothing is sent.
                            submitted = try {
                                journal.saveNewSubmission(
                                    transfer,
                                    previewRevision,
                                    previewSeparateFrom
                                )
                            } catch (_: TransferReviewRequiredException) {
                                sendingBusy = false
                                preview = null
                                reloadSubmitted()
                                notice = walletText(R.string.the_previous_transfer_needs_review_this_706ef)
                                return@WalletAuthenticationRequest
                            } catch (_: Exception) {
                                journalHealthy = false
                                sendingBusy = false
                                preview = null
                                notice = walletText(R.string.transfer_was_not_submitted_saved_transfer_5c26b)
                                return@WalletAuthenticationRequest
                            }
                            focusedId = transfer.id
                            // A failing onSubmitted listener is ignored, so it cannot stop the
                            // broadcast.
                            runCatching { onSubmitted(submitted) }
                            preview = null
                            broadcast(transfer)
                        } catch (_: Exception) {
                            sendingBusy = false
                            preview = null
                            notice = walletText(R.string.transfer_was_not_sent_unlock_and_aea71)
                        }
                    },
                    onFailure = { message ->
                        authenticating = false
                        if (!closed && epoch == operation) {
                            sendingBusy = false
                            notice = message
                        }
                    }
                )
            )
        } catch (_: Exception) {
            // authenticate threw synchronously, so no callback will arrive and the flags are reset
            // here.
            authenticating = false
            sendingBusy = false
            notice = walletText(R.string.device_confirmation_is_unavailable_4d97e)
        }
    }

    // Only a response whose tx_id equals the entry id and whose status is "pending" records
    // pending. A network error, a mismatch or any other status records unknown, which leads to a
    // status check or retrySame. The journal write and the onSubmitted call happen on the executor
    // thread before the main-thread post.
    private fun broadcast(entry: SubmittedTransfer) {
        sendingBusy = true
        broadcastingId = entry.id
        focusedId = entry.id
        notice = null
        executor.submit {
            val response = runCatching {
                val result = network.request("/broadcast", entry.payload())
                require(result.getString("tx_id") == entry.id)
                result
            }
            val status = response.getOrNull()?.optString("status")
            val acknowledged = status == "pending"
            val savedStatus = if (acknowledged) "pending" else "unknown"
            val saved = runCatching { journal.save(entry.copy(status = savedStatus)) }
            saved.getOrNull()?.let { list -> runCatching { onSubmitted(list) } }
            main.post {
                if (closed) return@post
                sendingBusy = false
                broadcastingId = null
                if (saved.isSuccess) reloadSubmitted()
                notice = if (savedStatus != "pending") {
                    walletText(R.string.checking_whether_the_network_received_your_7b286)
                } else {
                    null
                }
                // A failed save replaces the checking notice and stops further sends until the
                // journal is healthy again.
                if (saved.isFailure) {
                    journalHealthy = false
                    notice = walletText(R.string.transfer_status_could_not_be_saved_2388a)
                }
            }
        }
    }

    // Does nothing while closed, while any send or check is running, or before the throttle
    // deadline. The journal's claimInspection decides whether this entry may be checked now, and
    // null means no claim.
    fun checkStatus(entry: SubmittedTransfer, manual: Boolean = true) {
        if (closed || busy || SystemClock.elapsedRealtime() < nextStatusCheckAt) return
        val claimed = try {
            journal.claimInspection(entry.id, inspectionClock(), manual).also {
                submitted = journal.read()
            }
        } catch (_: Exception) {
            journalHealthy = false
            notice = walletText(R.string.saved_transfer_status_could_not_be_63f77)
            null
        }
        if (claimed == null) return
        // Ids that are no longer in the journal are dropped, so the order map cannot grow past the
        // current list.
        statusCheckOrder.keys.retainAll(submitted.map(SubmittedTransfer::id).toSet())
        statusCheckSequence += 1L
        statusCheckOrder[claimed.id] = statusCheckSequence
        checkingId = claimed.id
        // Only a manual check of a live entry takes focus, and never while a preview is shown.
        if (manual && !claimed.historical && !claimed.acknowledgedUnknown && preview == null) {
            focusedId = claimed.id
        }
        inspectionExecutor.submit {
            // mapCatching carries an inspection failure into saved, so saved fails whenever the
            // inspection failed.
            val transaction = runCatching { inspectSubmittedTransfer(network, claimed) }
            val saved = transaction.mapCatching { journal.save(it) }
            saved.getOrNull()?.let { list -> runCatching { onSubmitted(list) } }
            main.post {
                if (closed) return@post
                checkingId = null
                reloadSubmitted()
                // A busy-service error uses the server's retry delay. Any other failure, including
                // a failed inspection, waits 30 seconds, and success waits StatusCheckInterval.
                nextStatusCheckAt = SystemClock.elapsedRealtime() + when (val error =
                    transaction.exceptionOrNull()) {
                    is WalletServiceBusyException -> error.retryAfterMillis
                    else -> when {
                        saved.isFailure -> 30_000L
                        else -> StatusCheckInterval
                    }
                }
                inspectionNoticeId = claimed.id
                inspectionNotice = when {
                    saved.isSuccess -> null
                    // The inspection succeeded but its result could not be saved, which marks the
                    // journal unhealthy and shows the problem in both notices.
                    transaction.isSuccess -> {
                        journalHealthy = false
                        notice = walletText(R.string.verified_transfer_status_could_not_be_543a8)
                        walletText(R.string.verified_transfer_status_could_not_be_543a8)
                    }
                    transaction.exceptionOrNull() is TronReadException ->
                        (transaction.exceptionOrNull() as TronReadException).userText
                    transaction.exceptionOrNull() is IOException ->
                        walletText(R.string.connection_interrupted_checking_again_automatically_17a1d)
                    else -> walletText(R.string.the_network_response_could_not_be_91994)
                }
                // The check's result becomes the main notice only when this transfer is focused
                // and nothing else is using that notice.
                if (
                    focusedId == claimed.id && !claimed.historical &&
                    preview == null && !sendingBusy && journalHealthy
                ) {
                    notice = inspectionNotice
                }
            }
        }
    }

    // Reads from the journal rather than the submitted list, so retrySame acts on the saved state
    // of the entry.
    private fun storedEntry(id: String): SubmittedTransfer? = try {
        submitted = journal.read()
        submitted.firstOrNull { it.id == id }
    } catch (_: Exception) {
        journalHealthy = false
        notice = walletText(R.string.saved_transfer_status_could_not_be_694b5)
        null
    }

    // Rebroadcasts only an entry whose saved status is unknown, that is neither terminal nor
    // historical, and that has no block number.
    fun retrySame(entry: SubmittedTransfer) {
        if (closed || sendingBusy || !journalHealthy) return
        val current = storedEntry(entry.id)?.takeIf {
            !it.terminal && !it.historical && it.status == "unknown" && it.blockNumber <= 0L
        } ?: return
        val expiration = TronTransactionVerifier.decode(current.raw.hexBytes()).expiration
        // If expiration, measured against wall-clock milliseconds, falls within 15 seconds, a
        // rebroadcast is skipped and a status check runs instead.
        if (expiration <= System.currentTimeMillis() + 15_000) {
            checkStatus(current)
            return
        }
        broadcast(current)
    }

    fun onBackground() {
        // Lifecycle dismissal must not erase an initiated authentication result.
        if (!authenticating) cancelPreview()
    }

    fun reloadSubmitted() {
        if (closed) return
        try {
            submitted = journal.read()
            // A later read that succeeds makes the journal healthy again, as at startup.
            journalHealthy = true
        } catch (_: Exception) {
            journalHealthy = false
            notice = walletText(R.string.saved_transfer_status_could_not_be_694b5)
        }
    }

    // Raising epoch and setting closed make every pending callback return early, and
    // removeCallbacksAndMessages also drops posts that are still queued.
    override fun close() {
        closed = true
        epoch += 1
        network.close()
        executor.shutdownNow()
        inspectionExecutor.shutdownNow()
        main.removeCallbacksAndMessages(null)
    }
}

/**
 * The result is in millionths as a decimal string: "1,5" gives "1500000". Throws for zero or
 * malformed input.
 */
internal fun transferAmountUnits(input: String): String {
    val normalized = input.trim().replace(',', '.')
    require(normalized.matches(Regex("(?:0|[1-9][0-9]{0,12})(?:\\.[0-9]{1,6})?")))
    return BigDecimal(normalized).movePointRight(6).longValueExact()
        .also { require(it > 0L) }
        .toString()
}

/**
 * Other errors map to a generic message, so raw exception text is never shown.
 */
internal fun Throwable.safeTransferMessage() = (this as? TronReadException)?.userText
    ?: walletText(R.string.could_not_verify_the_transfer_check_3dc53)
