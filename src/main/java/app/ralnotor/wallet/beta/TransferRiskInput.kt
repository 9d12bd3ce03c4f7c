/*
 * Holds the flags and fee figures that the risk gate evaluates, validated when the object is
 * constructed.
 */
package app.ralnotor.wallet.beta

internal data class TransferRiskInput(
    val networkMatches: Boolean,
    val ownerMatchesUnlockedWallet: Boolean,
    val recipientMatchesReview: Boolean,
    val amountMatchesReview: Boolean,
    val txIdMatchesRawData: Boolean,
    val transactionIsFresh: Boolean,
    val assetContractIsPinned: Boolean,
    val estimatedFeeSun: Long,
    val userApprovedFeeCapSun: Long,
    val isFirstTransfer: Boolean,
    val isNewRecipient: Boolean,
    val recipientSource: RecipientSource,
    val sendsEntireBalance: Boolean,
    val feeEstimateChanged: Boolean,
    val deviceIntegrity: DeviceIntegrity,
) {
    /**
     * Negative fees are rejected here with IllegalArgumentException, so every constructed
     * instance, including copies, gives the gate fee values of zero or above.
     */
    init {
        require(estimatedFeeSun >= 0) { "Estimated fee cannot be negative" }
        require(userApprovedFeeCapSun >= 0) { "Approved fee cap cannot be negative" }
    }
}
