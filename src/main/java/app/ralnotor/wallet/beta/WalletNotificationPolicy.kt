/*
 * Builds wallet notices for two cases: a transfer the network reports as confirmed, and a
 * submitted entry that has reached a final status. A separate rule decides whether a transfer
 * should notify at all. Each notice key joins the asset, an id and a status, so the same event
 * always yields the same key.
 */
package app.ralnotor.wallet.beta

/**
 * Returns null for non-positive amounts, self-transfers and transfers not involving address. Only
 * inbound notices carry the transfer.
 */
internal fun confirmedTransferNotice(address: String, transfer: TronTransfer): WalletNotice? {
    if (transfer.units.signum() <= 0 || transfer.from == transfer.to ||
        (address != transfer.from && address != transfer.to)) {
        return null
    }
    // Self-transfers were rejected above, so a match on to means inbound and anything else means
    // address is the sender.
    val inbound = transfer.to == address
    // The status part is fixed to confirmed_success, the same asset:id:status shape that submitted
    // entries use with their own status.
    return WalletNotice(
        key = "${transfer.asset}:${transfer.txId}:confirmed_success",
        title = if (inbound) walletText(R.string.receipt_reported_2a444, transfer.asset)
        else walletText(R.string.transfer_success_reported_cfd91),
        message = if (inbound) walletText(R.string.network_service_reports_of_check_the_f9502, walletText(R.string.receipt_e08ea),
            tokenAmount(transfer.units), transfer.asset.name)
        else walletText(R.string.network_service_reports_success_of_check_f74ea, tokenAmount(transfer.units),
            transfer.asset.name),
        timestamp = transfer.timestamp,
        incoming = transfer.takeIf { inbound },
    )
}

/**
 * Only terminal entries with confirmed_success or confirmed_failed produce a notice. Any other
 * status returns null.
 */
internal fun submittedTransferNotice(entry: SubmittedTransfer, now: Long): WalletNotice? {
    if (!entry.terminal) return null
    val title = when (entry.status) {
        "confirmed_success" -> walletText(R.string.transfer_success_reported_cfd91)
        "confirmed_failed" -> walletText(R.string.transfer_failure_reported_e72a7)
        else -> return null
    }
    // The stored amount string is parsed back to base units for display; a malformed amount makes
    // parseUnits throw rather than yield null.
    val message = when (entry.status) {
        "confirmed_success" -> walletText(
            R.string.network_service_reports_success_of_check_f74ea,
            tokenAmount(parseUnits(entry.amount)),
            entry.asset,
        )
        "confirmed_failed" -> walletText(R.string.network_service_reports_failure_check_the_347a3)
        else -> walletText(R.string.the_transaction_expired_without_confirmation_open_770f6)
    }
    // The timestamp is the caller's now, not a chain time as in confirmedTransferNotice, and no
    // incoming transfer is attached.
    return WalletNotice(
        key = "${entry.asset}:${entry.id}:${entry.status}",
        title = title,
        message = message,
        timestamp = now,
    )
}

/**
 * For example, created=100 and started=200 notify only if wasPending. Created=200 always notifies.
 */
internal fun shouldNotifyTransfer(created: Long, started: Long, wasPending: Boolean): Boolean {
    // Equal times count as new: created=200 and started=200 notifies even when wasPending is
    // false.
    return created >= started || wasPending
}
