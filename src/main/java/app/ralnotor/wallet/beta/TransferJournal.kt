/*
 * Keeps a journal of submitted transfers as a JSON array in an AtomicFile under no-backup storage,
 * guarded by one lock that every instance in the process shares. Reads check size, count, unique
 * ids and unique positive submission sequences, and they rewrite records that lack the newer
 * fields. Updates other than clearResolved go through saveInternal, which rereads, merges the
 * incoming record with the stored one, prunes, writes, and rereads to confirm the round trip. The
 * public methods check a specific transition before they merge.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.util.AtomicFile
import org.json.JSONArray
import java.io.File

/**
 * The clock supplies the time each record is parsed against, so tests can fix it.
 */
class TransferJournal(context: Context, private val clock: () -> Long = System::currentTimeMillis) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "tron-submitted-v1.json"))

    /**
     * The lock is a JVM monitor and is reentrant, so saveInternal can call read while it already
     * holds the lock.
     */
    fun read(): List<SubmittedTransfer> = synchronized(lock) {
        val array = readArray() ?: return emptyList()
        val now = clock()
        val entries = (0 until array.length()).map { SubmittedTransfer.parse(array.getJSONObject(it), now) }
        // Entries whose sequence is 0 or less may repeat, and only positive sequences must be
        // unique.
        require(entries.map { it.id }.distinct().size == entries.size)
        val submitted = entries.map { it.submissionSequence }.filter { it > 0 }
        require(submitted.distinct().size == submitted.size)
        // Records missing any of the newer fields are rewritten in the current format.
        if ((0 until array.length()).any {
            val value = array.getJSONObject(it)
            !value.has("lifecycle_version") || !value.has("provider_failure_seen") ||
                !value.has("continuation_policy") || !value.has("provider_outcome_seen")
        }) write(entries)
        return entries
    }

    private fun readArray(): JSONArray? {
        // AtomicFile's openRead restores from the backup file when one exists, so a surviving
        // backup alone still counts as data.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return null
        val bytes = file.openRead().use { it.readBounded(512 * 1024) }
        require(bytes.size <= 512 * 1024)
        val array = JSONArray(String(bytes))
        require(array.length() <= 100)
        return array
    }

    private fun write(entries: List<SubmittedTransfer>) {
        require(entries.size <= 100)
        val encoded = JSONArray(entries.map { it.json() }).toString().toByteArray()
        require(encoded.size <= 512 * 1024)
        val stream = file.startWrite()
        // Syncing before finishWrite puts the bytes on disk before the file is renamed into place,
        // and failWrite discards a partial file.
        try { stream.write(encoded); stream.fd.sync(); file.finishWrite(stream) }
        catch (error: Exception) { file.failWrite(stream); throw error }
        val persisted = requireNotNull(readArray())
        val reread = (0 until persisted.length()).map { SubmittedTransfer.parse(persisted.getJSONObject(it), clock()) }
        // The check relies on SubmittedTransfer equality and throws IllegalStateException if the
        // stored result differs from what was meant to be written.
        check(reread == entries)
    }

    fun save(value: SubmittedTransfer): List<SubmittedTransfer> = saveInternal(value, false)

    fun clearResolved() {
        synchronized(lock) {
            // Deletion is refused while any entry is unfinished or still needs acknowledgement.
            if (read().any { !it.terminal || it.requiresHistoricalAcknowledgement }) {
                throw TransferReviewRequiredException()
            }
            file.delete()
        }
    }

    fun saveNewSubmission(
        value: SubmittedTransfer,
        revision: Long,
        separateFrom: Set<String>,
    ): List<SubmittedTransfer> = synchronized(lock) {
        // For example, if this owner's highest sequence is 4, the revision must be 4, and an owner
        // with no entries needs revision 0.
        val current = read()
        // The owner's latest submission must still be the reviewed revision, and entries the
        // review set apart do not block.
        if ((current.filter { it.owner == value.owner }.maxOfOrNull { it.submissionSequence } ?: 0L) != revision ||
            current.any {
            it.owner == value.owner && it.id !in separateFrom &&
                (it.blocksNewTransfer || it.requiresHistoricalAcknowledgement)
        }) throw TransferReviewRequiredException()
        require(current.none { it.id == value.id })
        // The sequence is global across owners, so owners whose highest are 3 and 7 give 8, and
        // addExact throws on overflow.
        val nextSequence = Math.addExact(current.maxOfOrNull { it.submissionSequence } ?: 0L, 1)
        saveInternal(value.copy(submissionSequence = nextSequence), false, newSubmission = true)
    }

    fun claimInspection(
        id: String,
        now: Long,
        force: Boolean = false,
    ): SubmittedTransfer? = synchronized(lock) {
        // Returns null when the id is absent or no inspection is due, and otherwise stamps
        // attemptedAt with now.
        val current = read().firstOrNull { it.id == id } ?: return@synchronized null
        if (!current.inspectionDue(now, force)) return@synchronized null
        saveInternal(current.copy(attemptedAt = now), false, inspectionClaim = true)
            .first { it.id == id }
    }

    fun acknowledgeUnknown(id: String, now: Long): List<SubmittedTransfer> = synchronized(lock) {
        val current = read().first { it.id == id }
        require(current.canAcknowledgeUnknown(now))
        saveInternal(current.copy(acknowledgedAt = now), acknowledgementChange = true)
    }

    fun requireResolution(id: String): List<SubmittedTransfer> = synchronized(lock) {
        val current = read().first { it.id == id }
        require(current.acknowledgedForContinuation)
        // Clearing acknowledgedAt to 0 is allowed only while the entry is acknowledged for
        // continuation.
        saveInternal(current.copy(acknowledgedAt = 0L), acknowledgementChange = true)
    }

    private fun saveInternal(
        value: SubmittedTransfer,
        acknowledgementChange: Boolean,
        inspectionClaim: Boolean = false,
        newSubmission: Boolean = false,
    ): List<SubmittedTransfer> = synchronized(lock) {
        // Round-tripping through JSON normalizes the candidate the same way stored records are
        // parsed.
        val candidate = SubmittedTransfer.parse(value.json(), clock())
        val current = read()
        val existing = current.firstOrNull { it.id == value.id }
        // The transaction's identity fields can never change for an existing id.
        if (existing != null) require(
            existing.raw == value.raw &&
            existing.signature == value.signature &&
            existing.owner == value.owner &&
            existing.to == value.to &&
            existing.amount == value.amount &&
            existing.asset == value.asset,
        )
        // For example, a stored terminal record checked at 50 against a terminal candidate checked
        // at 60 gives false here, and 50 > 60 is false, so the candidate wins.
        val existingIsNewer = !inspectionClaim && existing?.terminal == true &&
            (!candidate.terminal || candidate.checkedAt <= existing.checkedAt)
        val newest = if (existing != null && (existingIsNewer || existing.checkedAt > candidate.checkedAt)) {
            // The stored record wins when it is newer; an unacknowledged unknown status
            // may still fall back to pending.
            existing.copy(
                status = if (
                    existing.status == "unknown" &&
                    candidate.status == "pending" &&
                    !existing.acknowledgedUnknown
                ) "pending" else existing.status,
            )
        } else {
            candidate
        }
        // A sequence is assigned only at a new submission, later saves keep it, and other new
        // records get 0.
        val sequence = when {
            newSubmission -> candidate.submissionSequence
            existing != null -> existing.submissionSequence
            else -> 0L
        }
        val lifecycle = existing?.lifecycle ?: "active"
        val preservedOutcome = existing?.legacyOutcome
        // Only an inspection claim changes the attempt time.
        val monotonicAttempt = if (inspectionClaim) candidate.attemptedAt else existing?.attemptedAt ?: 0L
        val hasFailureRisk = existing?.hasFailureRisk == true || candidate.hasFailureRisk
        val continuationPolicy = existing?.continuationPolicy
            ?: 1
        // The risk flags are sticky, so once either record has one, it stays set.
        val hasProviderOutcomeRisk = existing?.hasProviderOutcomeRisk == true ||
            candidate.hasProviderOutcomeRisk ||
            ((existing?.continuationPolicy ?: 1) == 1 &&
                newest.status == "confirmed_success")
        // Branches are tried in order: an explicit change, any provider-outcome risk, a terminal
        // result, a historical record, then an unknown status with no block number.
        val acknowledgedAt = when {
            acknowledgementChange -> candidate.acknowledgedAt
            existing?.hasProviderOutcomeRisk == true || candidate.hasProviderOutcomeRisk -> existing?.acknowledgedAt ?: 0L
            newest.terminal -> 0L
            existing?.historical == true -> existing.acknowledgedAt
            newest.status == "unknown" &&
                newest.blockNumber == 0L && existing != null -> existing.acknowledgedAt
            else -> 0L
        }
        // The merged record comes first and the other entries follow in their stored order.
        val merged = listOf(newest.copy(acknowledgedAt = acknowledgedAt,
            lifecycleVersion = 1, lifecycle = lifecycle,
            legacyOutcome = preservedOutcome, attemptedAt = monotonicAttempt,
            providerFailureSeen = hasFailureRisk, continuationPolicy = continuationPolicy,
            providerOutcomeSeen = hasProviderOutcomeRisk, submissionSequence = sequence,
        )) + current.filterNot { it.id == value.id }
        val latestSubmissionId = merged.filter { it.submissionSequence > 0 }.maxByOrNull { it.submissionSequence }?.id
        // Unfinished entries, entries needing acknowledgement and the latest submission are always
        // kept. For example, 98 kept entries leave room for 2 others, and more than 100 kept
        // entries makes write's size check fail.
        val kept = merged.filter { !it.terminal || it.requiresHistoricalAcknowledgement || it.id == latestSubmissionId }
        val output = kept + merged.filterNot { item -> kept.any { it.id == item.id } }
            .take((100 - kept.size).coerceAtLeast(0))
        write(output)
        output
    }

    companion object {
        /**
         * Because the lock lives in the companion, separate instances that share the file also
         * serialize their access to it.
         */
        private val lock = Any()
    }
}
