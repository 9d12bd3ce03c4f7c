/*
 * Bundles the callbacks the Paynara payment UI invokes for scanning, amount entry, checking,
 * confirming and leaving a payment.
 */
package app.ralnotor.wallet.beta

/**
 * discardQrDraft and leaveSubmitted default to no-ops, so callers may omit them.
 */
class OfficePaynaraActions(
    val scan: () -> Unit,
    val setManualQr: (String) -> Unit,
    val selectCurrency: (OfficePaynaraCurrency) -> Unit,
    val editAmount: (String) -> Unit,
    val check: (String) -> Unit,
    val read: () -> Unit,
    val confirm: (String) -> Unit,
    val clear: () -> Unit,
    val abandon: () -> Unit,
    val discardQrDraft: () -> Unit = {},
    val leaveSubmitted: () -> Unit = {},
)
