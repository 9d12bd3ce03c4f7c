/*
 * The result of a risk check: allow, or the reasons that require review or block.
 */
package app.ralnotor.wallet.beta

sealed interface TransferRiskDecision {
    data object Allow : TransferRiskDecision
    data class RequireEnhancedReview(val reasons: List<RiskReason>) : TransferRiskDecision
    data class Block(val reasons: List<RiskReason>) : TransferRiskDecision
}
