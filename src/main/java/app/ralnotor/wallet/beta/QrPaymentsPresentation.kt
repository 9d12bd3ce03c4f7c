/*
 * Turns an office profile object and an optional Didit verification view into the QR payments
 * stage shown to the user. officeKycPresentation maps the office KYC status string to QrKycState,
 * and a Didit attempt can override "not_started". officeProfileStage then takes one of two paths.
 * Imported V2 profiles are decided only from enabled, identityVerified and registrationStatus. Any
 * other profile is converted to QrProfileFacts and resolved by its stage().
 */
package app.ralnotor.wallet.beta

internal fun officeKycPresentation(status: String, didit: OfficeDiditView?): QrKycState = when {
    // A Didit attempt (or an uncertain Didit state) takes precedence over a "not_started" office status.
    status == "not_started" && (didit?.hasAttempt == true || didit?.state == OfficeDiditUiState.UNCERTAIN) ->
        when (didit?.state) {
            // Any other Didit state, including UNCERTAIN, falls to PENDING, so an attempt never
            // shows as NEEDED.
            OfficeDiditUiState.DECLINED -> QrKycState.DECLINED
            OfficeDiditUiState.REVIEW -> QrKycState.IN_REVIEW
            OfficeDiditUiState.EXPIRED -> QrKycState.EXPIRED
            else -> QrKycState.PENDING
        }
    // Reached only when there is no Didit attempt and the Didit state is not uncertain.
    status == "not_started" -> QrKycState.NEEDED
    status == "in_progress" -> QrKycState.PENDING
    status == "review" -> QrKycState.IN_REVIEW
    status == "declined" -> QrKycState.DECLINED
    status == "expired" -> QrKycState.EXPIRED
    status == "approved" -> QrKycState.APPROVED
    else -> QrKycState.UNKNOWN
}

internal fun officeProfileStage(
    profile: OObject, didit: OfficeDiditView?, identityVerified: Boolean, registrationAttempted: Boolean,
): QrPaymentsStage {
    // Imported profiles ignore kycStatus and missingFields, and an unverified identity gives ERROR
    // here rather than LOADING.
    if (OfficeImportedProfileV2.isProfile(profile)) {
        if (!profile.bool("enabled")) return QrPaymentsStage.NOT_ENABLED
        if (!identityVerified) return QrPaymentsStage.ERROR
        return if (profile.string("registrationStatus") == "confirmed") QrPaymentsStage.READY else QrPaymentsStage.REGISTRATION_NEEDED
    }
    val kyc = officeKycPresentation(profile.string("kycStatus"), didit)
    if (!profile.bool("enabled")) return QrPaymentsStage.NOT_ENABLED
    if (kyc == QrKycState.UNKNOWN) return QrPaymentsStage.ERROR
    // KYC approved but identity not yet verified is treated as still loading rather than as an
    // error.
    if (kyc == QrKycState.APPROVED && !identityVerified) return QrPaymentsStage.LOADING
    val names = mapOf(
        "residenceCountry" to QrProfileField.RESIDENCE_COUNTRY,
        "addressLine1" to QrProfileField.ADDRESS,
        "city" to QrProfileField.CITY,
        "postalCode" to QrProfileField.POSTAL_CODE,
        "occupation" to QrProfileField.OCCUPATION,
    )
    // "not_registered" after a registration attempt counts as PENDING, so the user is not asked to
    // register again; any unlisted status gives FAILED, which stage() turns into ERROR.
    val registration = when (profile.string("registrationStatus")) {
        "confirmed" -> QrRegistrationState.READY
        "pending" -> QrRegistrationState.PENDING
        "not_registered" -> if (registrationAttempted) QrRegistrationState.PENDING else QrRegistrationState.NEEDED
        "possible_registration" -> QrRegistrationState.PENDING
        else -> QrRegistrationState.FAILED
    }
    // enabled and signedIn are passed as true because enabled was already checked; each
    // missingFields entry must be one of the five keys in names, since getValue throws for any
    // other.
    return QrProfileFacts(
        true, true, kyc,
        profile.strings("missingFields").map { names.getValue(it) }.toSet(),
        registration,
    ).stage()
}
