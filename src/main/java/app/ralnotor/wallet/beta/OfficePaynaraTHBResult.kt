/*
 * Holds one THB request's status and amounts, and decides whether the merchant text is a masked
 * VietQR label or a provider recipient.
 */
package app.ralnotor.wallet.beta

internal class OfficePaynaraTHBResult(
    val requestId: String,
    val status: String,
    val requestedMinor: String?,
    val checkedMinor: String?,
    val merchant: String?,
    val paymentEnabled: Boolean = false,
    val quote: OfficePaynaraQuote? = null,
    val estimatedSettlementMinor: String? = null,
    val currency: OfficePaynaraCurrency = OfficePaynaraCurrency.THB,
    val actualSettlementMinor: String? = null,
    val finalRate: String? = null,
) {
    /**
     * Prints no field values.
     */
    override fun toString(): String = "OfficePaynaraTHBResult(redacted)"

    val maskedRoutingLabel: String?
        get() = merchant?.takeIf { currency == OfficePaynaraCurrency.VND && maskedVietQr.matches(it) }

    val providerRecipient: OfficePaynaraRecipient?
        get() = merchant?.takeIf { maskedRoutingLabel == null }?.let { runCatching { OfficePaynaraRecipient(it, OfficePaynaraRecipientSource.PAYNARA) }.getOrNull() }

    private companion object {
        val maskedVietQr = Regex("""VietQR ••••[0-9]{4}""")
    }
}
