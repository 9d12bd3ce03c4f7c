/*
 * Collects the facts about a user's QR payments profile and reduces them to one QrPaymentsStage.
 * The first matching rule decides the stage.
 */
package app.ralnotor.wallet.beta

internal data class QrProfileFacts(
    val enabled: Boolean,
    val signedIn: Boolean,
    val kyc: QrKycState = QrKycState.UNKNOWN,
    val missingDetails: Set<QrProfileField> = emptySet(),
    val registration: QrRegistrationState = QrRegistrationState.UNKNOWN,
    val failed: Boolean = false,
    val paymentsEnabled: Boolean = true,
) {
    /**
     * The order is significant. For example, declined KYC with missing details gives KYC_DECLINED.
     * Missing details and registration matter only once kyc is none of the six states listed above
     * it.
     */
    fun stage(): QrPaymentsStage = when {
        !enabled -> QrPaymentsStage.NOT_ENABLED
        !signedIn -> QrPaymentsStage.SIGN_IN
        failed -> QrPaymentsStage.ERROR
        kyc == QrKycState.UNKNOWN -> QrPaymentsStage.LOADING
        kyc == QrKycState.NEEDED -> QrPaymentsStage.KYC_NEEDED
        kyc == QrKycState.PENDING -> QrPaymentsStage.KYC_PENDING
        kyc == QrKycState.IN_REVIEW -> QrPaymentsStage.KYC_IN_REVIEW
        kyc == QrKycState.DECLINED -> QrPaymentsStage.KYC_DECLINED
        kyc == QrKycState.EXPIRED -> QrPaymentsStage.KYC_EXPIRED
        missingDetails.isNotEmpty() -> QrPaymentsStage.DETAILS_NEEDED
        registration == QrRegistrationState.FAILED -> QrPaymentsStage.ERROR
        registration == QrRegistrationState.UNKNOWN -> QrPaymentsStage.LOADING
        registration == QrRegistrationState.NEEDED -> QrPaymentsStage.REGISTRATION_NEEDED
        // PENDING, or any other state that is not READY, shows as pending.
        registration != QrRegistrationState.READY -> QrPaymentsStage.REGISTRATION_PENDING
        // paymentsEnabled is checked last, so it can only turn an otherwise READY profile into
        // NOT_ENABLED.
        !paymentsEnabled -> QrPaymentsStage.NOT_ENABLED
        else -> QrPaymentsStage.READY
    }
}
