/*
 * Stages of the QR payments flow, from unavailable to READY or ERROR.
 */
package app.ralnotor.wallet.beta

internal enum class QrPaymentsStage {
    NOT_ENABLED, SIGN_IN, LOADING, KYC_NEEDED, KYC_PENDING, KYC_IN_REVIEW, KYC_DECLINED, KYC_EXPIRED,
    DETAILS_NEEDED, REGISTRATION_NEEDED, REGISTRATION_PENDING, READY, ERROR,
}
