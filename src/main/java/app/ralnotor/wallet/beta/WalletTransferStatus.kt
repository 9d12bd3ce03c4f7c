/*
 * Refreshes a submitted transfer by inspecting it on the network, then validates the reply and
 * copies its fields onto the transfer. Each WalletNetwork goes through one cache shared by every
 * call here, while other networks send the payload to the inspect path. Any broken rule fails a
 * require and throws.
 */
package app.ralnotor.wallet.beta

import org.json.JSONException

private val sharedTransferInspectionCache = TransferInspectionCache()

@Throws(InterruptedException::class, JSONException::class)
fun inspectSubmittedTransfer(network: WalletTransferNetwork, current: SubmittedTransfer): SubmittedTransfer {
    // This time becomes checkedAt only on the uncached path.
    val inspectedAt = System.currentTimeMillis()
    return validateTransferInspection(
        current,
        if (network is WalletNetwork) {
            sharedTransferInspectionCache.request(network, current)
        } else {
            TransferInspectionResponse(network.request("/inspect", current.payload()), inspectedAt)
        },
    )
}

fun validateTransferInspection(current: SubmittedTransfer, inspection: TransferInspectionResponse): SubmittedTransfer {
    val response = inspection.response
    // The reply must describe this same transaction.
    require(response.getString("tx_id") == current.id)
    val status = response.getString("status")
    require(status in setOf("pending", "confirmed_success", "confirmed_failed"))
    val fee = response.optString("fee_sun")
    val confirmed = status == "confirmed_success" || status == "confirmed_failed"
    // Both confirmed statuses must carry a fee.
    require(!confirmed || fee.isNotEmpty())
    @Throws(JSONException::class)
    fun number(name: String, fallback: Long) =
        if (response.has(name)) response.get(name).toString().parseUnits().positiveLongExact() else fallback
    val blockNumber = number("block_number", 0)
    val requiredConfirmations = number("required_confirmations", 19)
    val receiptPolicy = number("receipt_policy", 0)
    val confirmations = if (response.has("confirmations")) number("confirmations", 0) else null
    // Only a requirement of 19 is accepted, and a reported count must lie in 0..19.
    require(requiredConfirmations == 19L && (confirmations == null || confirmations in 0..requiredConfirmations))
    val confirmationCount = confirmations?.toInt()
    require(
        !confirmed ||
            (blockNumber > 0 && confirmationCount == 19 && receiptPolicy == 1L),
    )
    require(confirmationCount == null || blockNumber > 0)
    require(fee.isEmpty() || blockNumber > 0)
    // A pending reply without a block keeps an earlier unknown status, and in every other case the
    // reply's status wins.
    val displayed = when {
        status != "pending" || blockNumber != 0L -> status
        current.status == "unknown" -> "unknown"
        else -> status
    }
    // With no new fee the previous one is kept, and it is still checked by the same parsing.
    val keptFee = fee.ifEmpty { current.fee }.also { it.parseUnits().positiveLongExact() }
    // Both seen flags stay set once true. A confirmed_failed reply sets both, and continuation
    // policy 1 with a confirmed status sets the outcome flag.
    return current.copy(
        fee = keptFee,
        status = displayed,
        feeKnown = fee.isNotEmpty(),
        blockNumber = blockNumber,
        confirmations = confirmationCount,
        requiredConfirmations = requiredConfirmations.toInt(),
        checkedAt = inspection.requestedAt,
        receiptPolicy = receiptPolicy.toInt(),
        providerFailureSeen = current.hasFailureRisk || status == "confirmed_failed",
        providerOutcomeSeen = current.hasProviderOutcomeRisk ||
            status == "confirmed_failed" || current.continuationPolicy == 1 && confirmed,
    )
}
