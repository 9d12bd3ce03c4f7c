/*
 * Records one confirmed Paynara payment for history, with amounts as minor-unit strings and THB as
 * the default currency.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

class OfficePaynaraHistoryItem(
    val requestId: String,
    val amountMinor: String,
    val estimatedSettlementMinor: String,
    val confirmedAt: Instant,
    val notSent: Boolean = false,
    val currency: OfficePaynaraCurrency = OfficePaynaraCurrency.THB,
)
