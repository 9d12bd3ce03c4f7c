package app.ralnotor.wallet.beta

data class ActivityItem(
    val transfer: TronTransfer,
    val local: SubmittedTransfer? = null,
    val chainTimestamp: Boolean = true,
    val providerConflict: Boolean = false
) {
    // Locally confirmed states are only trusted once terminal; otherwise the outcome is unknown.
    val status: String
        get() = local?.let {
            // Without a local record the item reads as confirmed_success; expired_unconfirmed
            // always reads as unknown.
            if (it.status != "expired_unconfirmed" &&
                (it.status !in setOf("confirmed_success", "confirmed_failed") || it.terminal)
            ) it.status else "unknown"
        } ?: "confirmed_success"
}
