/*
 * Checks a transfer in two tiers, where hard mismatches block it and softer signals force enhanced
 * review.
 */
package app.ralnotor.wallet.beta

internal object TransferRiskGate {
    /**
     * Block reasons are gathered first, and if any exist the review reasons are never computed, so
     * a blocked result never lists them.
     */
    fun evaluate(input: TransferRiskInput): TransferRiskDecision {
        val blocks = buildList {
            if (!input.networkMatches) add(RiskReason.NETWORK_MISMATCH)
            if (!input.ownerMatchesUnlockedWallet) add(RiskReason.OWNER_MISMATCH)
            if (!input.recipientMatchesReview) add(RiskReason.RECIPIENT_MISMATCH)
            if (!input.amountMatchesReview) add(RiskReason.AMOUNT_MISMATCH)
            if (!input.txIdMatchesRawData) add(RiskReason.TX_ID_MISMATCH)
            if (!input.transactionIsFresh) add(RiskReason.EXPIRED_OR_STALE_TRANSACTION)
            if (!input.assetContractIsPinned) add(RiskReason.UNTRUSTED_ASSET_CONTRACT)
            // The comparison is strictly greater, so a fee of 5 against a cap of 5 passes while a
            // fee of 6 blocks.
            if (input.estimatedFeeSun > input.userApprovedFeeCapSun) add(RiskReason.FEE_CAP_EXCEEDED)
            if (input.deviceIntegrity == DeviceIntegrity.COMPROMISED) add(RiskReason.COMPROMISED_DEVICE)
        }
        if (blocks.isNotEmpty()) return TransferRiskDecision.Block(blocks)

        val reviews = buildList {
            if (input.isFirstTransfer) add(RiskReason.FIRST_TRANSFER)
            if (input.isNewRecipient) add(RiskReason.NEW_RECIPIENT)
            // Any source other than MANUAL triggers review, not just one specific kind.
            if (input.recipientSource != RecipientSource.MANUAL) add(RiskReason.EXTERNAL_RECIPIENT_INPUT)
            if (input.sendsEntireBalance) add(RiskReason.SEND_ENTIRE_BALANCE)
            if (input.feeEstimateChanged) add(RiskReason.FEE_ESTIMATE_CHANGED)
            // UNKNOWN only prompts review, while COMPROMISED is already caught above as a block.
            if (input.deviceIntegrity == DeviceIntegrity.UNKNOWN) add(RiskReason.UNKNOWN_DEVICE_INTEGRITY)
        }
        // The result is Allow only when no block or review reason applied, and the reasons keep
        // the order of the checks above.
        return if (reviews.isEmpty()) TransferRiskDecision.Allow else TransferRiskDecision.RequireEnhancedReview(reviews)
    }
}
