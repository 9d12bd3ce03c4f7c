/*
 * Holds one signed transfer that has been submitted, together with its network status, and derives
 * from these fields whether the transfer is final, blocks a new transfer, needs acknowledgement or
 * is due for another check. Instances never change; updates are made through copy. parse checks a
 * stored JSON record against its raw transaction bytes, upgrading and reclassifying older records
 * as it goes. json writes the same keys back, so a parsed record survives a round trip.
 */
package app.ralnotor.wallet.beta

import java.security.MessageDigest
import org.json.JSONObject

data class SubmittedTransfer(
    val id: String,
    val owner: String,
    val to: String,
    val asset: String,
    val amount: String,
    val fee: String,
    val raw: String,
    val signature: String,
    val created: Long,
    val status: String = "unknown",
    val estimatedFee: String? = null,
    val feeKnown: Boolean = false,
    val blockNumber: Long = 0,
    val confirmations: Int? = null,
    val requiredConfirmations: Int = 19,
    val checkedAt: Long = 0,
    val receiptPolicy: Int = 0,
    val acknowledgedAt: Long = 0,
    val lifecycleVersion: Int = 1,
    val lifecycle: String = "active",
    val legacyOutcome: String? = null,
    val attemptedAt: Long = 0,
    val providerFailureSeen: Boolean = false,
    val continuationPolicy: Int = 1,
    val providerOutcomeSeen: Boolean = false,
    val submissionSequence: Long = 0,
) {
    /**
     * Every condition must hold. For example, a confirmed_success record with 18 confirmations, an
     * unknown fee or receiptPolicy 0 is not terminal, and it stays subject to inspection.
     */
    val terminal: Boolean
        get() = status in setOf("confirmed_success", "confirmed_failed") &&
            blockNumber > 0 &&
            confirmations == 19 &&
            requiredConfirmations == 19 &&
            feeKnown &&
            checkedAt > 0 &&
            receiptPolicy == 1
    val historical: Boolean get() = lifecycle == "history"
    /**
     * Any one of three signals is enough: the provider reported a failure, the current status is
     * failed, or the preserved legacy outcome is failed.
     */
    val hasFailureRisk: Boolean get() = providerFailureSeen || status == "confirmed_failed" ||
        legacyOutcome == "confirmed_failed"
    /**
     * && binds tighter than ||, so continuationPolicy only qualifies the success branch: a success
     * counts as a risk only under policy 1.
     */
    val hasProviderOutcomeRisk: Boolean get() = hasFailureRisk || providerOutcomeSeen ||
        continuationPolicy == 1 && (status == "confirmed_success" || legacyOutcome == "confirmed_success")
    /**
     * Never true for a terminal record without outcome risk. Otherwise the acknowledgement must be
     * at or after the expiration decoded from raw, and the record must carry a risk, be
     * historical, or be an unknown with no block that was last checked after expiration. raw is
     * decoded again on every access.
     */
    val acknowledgedForContinuation: Boolean get() = !(terminal && !hasProviderOutcomeRisk) &&
        acknowledgedAt > 0 &&
        acknowledgedAt >= TronTransactionVerifier.decode(raw.hexBytes()).expiration &&
        (hasProviderOutcomeRisk || historical ||
          status == "unknown" &&
          blockNumber == 0L &&
          checkedAt >= TronTransactionVerifier.decode(raw.hexBytes()).expiration)
    val acknowledgedUnknown: Boolean get() = !terminal && acknowledgedForContinuation
    /**
     * Any active, non-terminal record that has not been acknowledged stops the user from starting
     * another transfer.
     */
    val blocksNewTransfer: Boolean get() = !terminal && !historical && !acknowledgedForContinuation
    /**
     * Both risky records and non-terminal history need an explicit acknowledgement until
     * acknowledgedForContinuation becomes true.
     */
    val requiresHistoricalAcknowledgement: Boolean get() =
        (hasProviderOutcomeRisk || historical && !terminal) && !acknowledgedForContinuation
    /**
     * Mirrors acknowledgedForContinuation but tests against now: the transaction must have
     * expired. On the unknown path, checkedAt must also be set, not in the future, and no earlier
     * than expiration.
     */
    fun canAcknowledgeForContinuation(now: Long): Boolean = !(terminal && !hasProviderOutcomeRisk) &&
        TronTransactionVerifier.decode(raw.hexBytes()).expiration <= now &&
        (hasProviderOutcomeRisk || historical || status == "unknown" && blockNumber == 0L &&
        checkedAt > 0 && checkedAt <= now &&
        TronTransactionVerifier.decode(raw.hexBytes()).expiration <= checkedAt)
    fun canAcknowledgeUnknown(now: Long): Boolean = canAcknowledgeForContinuation(now)
    /**
     * Historical or acknowledged records are polled every 15 minutes; all others every 8 seconds.
     */
    val inspectionDelayMillis: Long get() = if (historical || acknowledgedForContinuation) {
        15 * 60_000L
    } else 8_000L
    /**
     * Terminal records are checked only when forced, and a forced check still waits 30 seconds.
     * Example: last is 100_000 and the check is not forced, so the delay is 8_000. At now 107_000
     * nothing is due; at 108_000 a check is due. A clock that is earlier than last yields false.
     */
    fun inspectionDue(now: Long, force: Boolean = false): Boolean {
        if (now <= 0 || terminal && !force) return false
        val last = maxOf(attemptedAt, checkedAt)
        val minimum = if (force) 30_000L else inspectionDelayMillis
        return now >= last && (last == 0L || now - last >= minimum)
    }
    /**
     * Falls back to the estimate until the real fee is known, and may be null.
     */
    val displayedFee: String? get() = if (feeKnown) fee else estimatedFee
    /**
     * Confirmed statuses keep showing "checking" until every terminal condition holds.
     */
    val statusTitle: WalletText
        get() = when (status) {
            "confirmed_success" -> walletText(if (terminal) R.string.status_reported_success else R.string.status_checking_network)
            "confirmed_failed" -> walletText(if (terminal) R.string.status_reported_failure else R.string.status_checking_network)
            "pending" -> walletText(if (blockNumber > 0) R.string.status_confirming_transfer else R.string.status_waiting_network)
            "expired_unconfirmed" -> walletText(R.string.status_outcome_unknown)
            else -> walletText(R.string.status_checking_network)
        }
    val feeTitle: WalletText
        get() = walletText(if (feeKnown) R.string.network_fee_8173b else R.string.estimated_network_fee_9c81c)
    /**
     * Carries only the id, raw hex and signature; json builds on it.
     */
    fun payload(): JSONObject = JSONObject()
        .put("tx_id", id).put("raw_data_hex", raw).put("signature", signature)
    /**
     * Writes the derived risk flags rather than the stored fields, so any risk seen once stays set
     * after the next parse.
     */
    fun json(): JSONObject = payload()
        .put("owner", owner).put("to", to).put("asset", asset).put("amount", amount)
        .put("fee", fee).put("created", created).put("status", status)
        .put("estimated_fee", estimatedFee).put("fee_known", feeKnown)
        .put("block_number", blockNumber).put("confirmations", confirmations)
        .put("required_confirmations", requiredConfirmations)
        .put("checked_at", checkedAt).put("receipt_policy", receiptPolicy)
        .put("acknowledged_at", acknowledgedAt).put("lifecycle_version", lifecycleVersion)
        .put("lifecycle", lifecycle)
        .put("legacy_outcome", legacyOutcome)
        .put("inspected_attempt_at", attemptedAt).put("provider_failure_seen", hasFailureRisk)
        .put("continuation_policy", continuationPolicy)
        .put("provider_outcome_seen", hasProviderOutcomeRisk)
        .put("submission_sequence", submissionSequence)
    companion object {
        // 24 hours past transaction expiration.
        private const val HISTORICAL_AGE_MILLIS = 24 * 60 * 60_000L

        // Throws IllegalArgumentException through require when a field is malformed or
        // inconsistent.
        fun parse(item: JSONObject, now: Long = System.currentTimeMillis()): SubmittedTransfer {
            // A versioned record must say version "1". An unversioned record must not carry
            // lifecycle or legacy_outcome.
            val versioned = item.has("lifecycle_version")
            require(if (versioned) item.get("lifecycle_version").toString() == "1" else
                !item.has("lifecycle") && !item.has("legacy_outcome"))
            require(!item.has("provider_failure_seen") ||
                item.get("provider_failure_seen") is Boolean)
            require(!item.has("provider_outcome_seen") ||
                item.get("provider_outcome_seen") is Boolean)
            require(!item.has("continuation_policy") || item.get("continuation_policy")
                .toString() in setOf("0", "1"))
            // The arguments are positional. lifecycleVersion is always 1 here. A missing numeric
            // timestamp or sequence becomes 0. providerFailureSeen is also set from a failed
            // status or a failed legacy outcome.
            val parsed = SubmittedTransfer(
                item.getString("tx_id"), item.getString("owner"), item.getString("to"),
                item.getString("asset"), item.getString("amount"), item.getString("fee"),
                item.getString("raw_data_hex"), item.getString("signature"),
                item.getLong("created"),
                item.getString("status"),
                item.optString("estimated_fee").ifEmpty { null },
                item.optBoolean("fee_known"),
                item.optLong("block_number"),
                if (item.has("confirmations")) item.getInt("confirmations") else null,
                item.optInt("required_confirmations", 19),
                item.optLong("checked_at"),
                if (item.opt("receipt_policy")?.toString() == "1") 1 else 0,
                item.takeIf { it.has("acknowledged_at") }
                    ?.get("acknowledged_at")?.toString()
                    ?.let { parseUnits(it).positiveLongExact() } ?: 0,
                1,
                if (versioned) item.getString("lifecycle") else "active",
                item.takeIf { it.has("legacy_outcome") && !it.isNull("legacy_outcome") }
                    ?.getString("legacy_outcome"),
                item.takeIf { it.has("inspected_attempt_at") }?.get("inspected_attempt_at")
                    ?.toString()?.let { parseUnits(it).positiveLongExact() } ?: 0,
                item.optBoolean("provider_failure_seen") || item.getString("status") ==
                    "confirmed_failed" || item.optString("legacy_outcome") == "confirmed_failed",
                item.optInt("continuation_policy", 1),
                item.optBoolean("provider_outcome_seen"),
                item.takeIf { it.has("submission_sequence") }?.get("submission_sequence")
                    ?.toString()?.let { parseUnits(it).positiveLongExact() } ?: 0,
            )
            // A record without continuation_policy that is a terminal success gets policy 0, so
            // its success is not treated as an outcome risk.
            val upgraded = if (!item.has("continuation_policy") && parsed.terminal &&
                parsed.status == "confirmed_success") {
                parsed.copy(continuationPolicy = 0)
            } else {
                parsed
            }
            val rawData = upgraded.raw.hexBytes()
            // The id must be the SHA-256 hex of the raw bytes, and the signature must be 65 bytes.
            require(MessageDigest.getInstance("SHA-256").digest(rawData).toHex() == upgraded.id)
            require(upgraded.signature.hexBytes(65).size == 65)
            // The owner, recipient, asset and amount stored in the record must match the decoded
            // transaction.
            val decoded = TronTransactionVerifier.decode(rawData)
            require(decoded.owner == upgraded.owner && decoded.recipient == upgraded.to &&
                decoded.asset.name == upgraded.asset &&
                decoded.amount.toString() == upgraded.amount)
            require(upgraded.status in setOf("unknown", "pending", "confirmed_success",
                "confirmed_failed", "expired_unconfirmed"))
            // Each fee string is parsed only to reject invalid amounts; the results are discarded.
            parseUnits(upgraded.fee)
            upgraded.estimatedFee?.let { parseUnits(it) }
            // confirmations may be null; otherwise it must lie within 0..19.
            require(upgraded.blockNumber >= 0 && upgraded.checkedAt >= 0 &&
                upgraded.requiredConfirmations == 19 &&
                upgraded.confirmations?.let {
                    it in 0..upgraded.requiredConfirmations
                } != false && upgraded.created > 0)
            require(upgraded.lifecycle in setOf("active", "history"))
            require(upgraded.legacyOutcome?.let {
                it in setOf("confirmed_success", "confirmed_failed",
                    "expired_unconfirmed")
            } != false)
            // A legacy outcome is allowed only on history records.
            require(upgraded.legacyOutcome == null || upgraded.historical)
            require(upgraded.acknowledgedAt == 0L ||
                upgraded.acknowledgedAt >= decoded.expiration)
            // Outcomes that are expired or not yet fully confirmed are reset to unknown below;
            // unversioned records keep such a status as their legacy outcome in history.
            val unknown = upgraded.status == "expired_unconfirmed" ||
                upgraded.status in setOf("confirmed_success", "confirmed_failed") &&
                !upgraded.terminal
            // Versioned records keep their lifecycle. An unversioned record moves to history when
            // it is unknown, or when it is non-terminal and expired 24 hours or more ago. Example:
            // a pending record whose expiration is 25 hours before now becomes history.
            val classified = upgraded.copy(
                lifecycle = if (versioned || !unknown && (upgraded.terminal ||
                    now < decoded.expiration ||
                    now - decoded.expiration < HISTORICAL_AGE_MILLIS)) {
                    upgraded.lifecycle
                } else {
                    "history"
                },
                legacyOutcome = if (versioned || !unknown) {
                    upgraded.legacyOutcome
                } else {
                    upgraded.status
                },
            )
            // Clears every receipt field, so the record must be confirmed again from scratch.
            val result = if (unknown) {
                classified.copy(
                    status = "unknown",
                    feeKnown = false,
                    blockNumber = 0,
                    confirmations = null,
                    checkedAt = 0,
                    receiptPolicy = 0,
                    acknowledgedAt = 0,
                )
            } else {
                classified
            }
            // A known fee requires a block number.
            require(!result.feeKnown || result.blockNumber > 0)
            // The outcome-risk flag is recomputed, which makes it stick once any risk is present.
            return result.copy(providerOutcomeSeen = result.hasProviderOutcomeRisk)
        }
    }
}
