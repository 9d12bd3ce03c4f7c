package app.ralnotor.wallet.beta

/**
 * Only statuses 200, 401 and 403 invalidate the saved session. Every other status leaves it in
 * place.
 */
internal val OfficeProfileFailure.invalidatesSavedOfficeSession: Boolean get() = status == 200 || status == 401 || status == 403
