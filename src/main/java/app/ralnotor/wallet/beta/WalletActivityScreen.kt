/*
 * Builds and draws a paged wallet activity list that merges provider history with transfers this
 * wallet submitted itself. activityItems joins the history window and the raw loaded history with
 * the local submissions, flags id conflicts, and keeps local entries the window does not yet
 * cover. ActivityList narrows that list by asset and small-transfer settings and shows it 20 at a
 * time. It requests fiat values for the visible page and asks the read controller for more history
 * when a page is short. ActivityTransferRow draws one entry, with direction, amount, status and
 * expandable details. Page and loading flags are keyed on the history revision and the filters, so
 * they reset whenever either changes.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Local submissions are keyed by id and limited to the shown address; with duplicate ids,
 * associateBy keeps the last one. Every provider row from both known and the window is checked
 * against them, so conflicts are found even for rows outside the window.
 */
internal fun activityItems(
    window: HistoryWindow,
    known: List<TronTransfer>,
    submitted: List<SubmittedTransfer>,
    address: String,
    filter: TronAsset?,
): List<ActivityItem> {
    val local = submitted.filter { it.owner == address }.associateBy { it.id }
    val provisional = known + window.rows
    // A conflict is a provider row that shares its id with a local submission but differs in
    // asset, sender, recipient or amount. If provisional holds differing copies of one id, that id
    // can land in both sets.
    val conflictingIds = provisional.filter { transfer -> local[transfer.txId]?.let { !it.matches(transfer) } == true }.mapTo(mutableSetOf()) { it.txId }
    val matchingIds = provisional.filter { transfer -> local[transfer.txId]?.let { it.matches(transfer) } == true }.mapTo(mutableSetOf()) { it.txId }
    // A local entry is kept if it conflicts, or if nothing matches it and the window is either not
    // ready or older than its creation time. For example, an unmatched entry created after
    // window.boundary stays visible, while one created before the boundary is dropped once the
    // window is ready.
    val localOnly = local.values.filter { filter == null || it.asset == filter.name }.filter { it.id in conflictingIds || (it.id !in matchingIds && (!window.ready || it.created > window.boundary)) }.map { local ->
        ActivityItem(
            TronTransfer(local.id, TronAsset.valueOf(local.asset), local.owner, local.to, parseUnits(local.amount), local.created),
            local,
            false,
            local.id in conflictingIds,
        )
    }
    // Provider rows whose ids conflict are left out, so the local signed version stands in for
    // them. A local record is attached only when every field agrees.
    val fromProvider = window.rows.filter { it.txId !in conflictingIds && (filter == null || it.asset == filter) }.map { transfer -> ActivityItem(transfer, local[transfer.txId]?.takeIf { it.matches(transfer) }) }
    // distinctBy keeps the first item for each key, so a provider row wins over a local item with
    // the same id. Items without a local record are keyed by the transfer itself.
    return (fromProvider + localOnly).distinctBy { it.local?.id ?: it.transfer }.sortedWith { a, b -> transferOrder.compare(a.transfer, b.transfer) }
}

/**
 * Amounts are compared after parseUnits, and the asset by enum name, so text formatting of the
 * stored amount does not matter.
 */
private fun SubmittedTransfer.matches(transfer: TronTransfer): Boolean =
    id == transfer.txId &&
        asset == transfer.asset.name &&
        owner == transfer.from &&
        to == transfer.to &&
        parseUnits(amount) == transfer.units

@Composable
internal fun ActivityList(
    state: WalletReadState,
    address: String,
    reads: WalletReadController,
    only: TronAsset? = null,
    transfers: WalletTransferController? = null,
    onFilterSettings: (() -> Unit)? = null,
    currency: String = "USD",
) {
    // Resets to the locked asset whenever only changes.
    var selected by remember(only) { mutableStateOf(only) }
    val context = LocalContext.current
    val valuationNetwork = LocalValuationNetwork.current
    // Recreated per address and context, and released through the DisposableEffect below when
    // replaced or when the list leaves composition.
    val values = remember(address, context) { WalletActivityValues(context, valuationNetwork()) }
    DisposableEffect(values) {
        WalletActivityValuesDisposable(values)
    }
    var display = rememberSmallTransferFilter()
    var showSmall by remember(address) { mutableStateOf(false) }
    val historyFilter = selected
    val revision = state.historyRevision
    // Page, revealOlder and requestSent all return to their initial values when the revision,
    // asset filter, display settings or showSmall change.
    var page by remember(revision, historyFilter, display, showSmall) { mutableIntStateOf(0) }
    var revealOlder by remember(historyFilter, display, showSmall, revision) { mutableStateOf(false) }
    var requestSent by remember(historyFilter, display, showSmall, revision) { mutableStateOf(false) }
    // showSmall switches the threshold off for this list only, without changing the stored
    // settings.
    val effectiveFilter = display.copy(enabled = display.enabled && !showSmall)
    val include: (TronTransfer) -> Boolean = remember(effectiveFilter, address) { { transfer -> !effectiveFilter.hides(address, transfer) } }
    val window = historyWindow(state.trxHistory, state.usdtHistory, historyFilter)
    val feeds = listOf(TronAsset.TRX to state.trxHistory, TronAsset.USDT to state.usdtHistory).filter { (asset, _) -> historyFilter == null || asset == historyFilter }
    // Both feeds are passed in full, whatever the asset filter, so that conflict detection in
    // activityItems sees every loaded row.
    val rawHistory = (state.trxHistory.value.orEmpty() + state.usdtHistory.value.orEmpty())
    val allItems = activityItems(window, rawHistory, transfers?.submitted.orEmpty(), address, historyFilter)
    val items = allItems.filter { include(it.transfer) }
    // Counts only items removed by the small-transfer filter, before paging.
    val hiddenCount = allItems.size - items.size
    val pageSize = 20
    // With page 2, this shows items 40 through 59 of the filtered list.
    val pageItems = items.drop(page * pageSize).take(pageSize)
    // Re-runs when the visible items or the currency change, so only rows on screen get fiat
    // requests.
    LaunchedEffect(pageItems, currency) {
        pageItems.forEach { values.request(it, address, currency) }
    }
    // Scrolls the heading into view whenever the page, asset filter or history changes.
    val pageTopAnchor = remember { BringIntoViewRequester() }
    LaunchedEffect(page, historyFilter, revision) {
        pageTopAnchor.bringIntoView()
    }
    // Runs after loads finish or filters change. A pending reveal advances the page only if enough
    // items arrived: on page 0, it needs more than 20. The flag is cleared in either case.
    LaunchedEffect(state.loading, window.ready, historyFilter, display, showSmall, revision) {
        if (!state.loading && revealOlder) {
            if (items.size > (page + 1) * pageSize) page += 1
            revealOlder = false
        }
        val feedFailed = feeds.any { it.second.error != null }
        // At most one automatic top-up per revision and filter set, skipped if any shown feed
        // reported an error. It loads more only when the first result is shorter than a page and
        // the window reports a next asset.
        if (!state.loading && window.ready && !requestSent && !feedFailed) {
            requestSent = true
            if (items.size < pageSize && window.nextAsset != null) reads.loadMore(selected, pageSize, include)
        }
    }
    // The heading row carries the anchor used by the scroll effect above.
    Row(Modifier.fillMaxWidth().bringIntoViewRequester(pageTopAnchor), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.activity_8df29), color = DeepNavy, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        RefreshButton(state, reads)
    }
    // Asset chips appear only when the list is not locked to one asset.
    if (only == null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(null, TronAsset.TRX, TronAsset.USDT).forEach { asset -> FilterChip(selected == asset, { selected = asset }, label = { Text(asset?.name ?: stringResource(R.string.all_66317)) }) }
    }
    // The small-transfer toggle appears only while the threshold is active. Otherwise only the
    // settings link is offered.
    if (display.enabled) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            FilterChip(
                selected = showSmall,
                onClick = { showSmall = !showSmall },
                label = { Text(if (showSmall) stringResource(R.string.showing_small_transfers_bd893) else stringResource(R.string.show_small_transfers_33acf)) },
            )
            onFilterSettings?.let {
                TextButton(onClick = it) {
                    activitySettingsLabel()
                }
            }
        }
    } else onFilterSettings?.let {
        TextButton(onClick = it) {
            activitySmallTransferSettingsLabel()
        }
    }
    if (hiddenCount > 0) Detail(stringResource(R.string.hidden_in_loaded_history_cc881, hiddenCount))
    feeds.forEach { (asset, result) ->
        result.error?.let { Detail("${asset.name}: ${it.localized()}") }
    }
    // True when already-loaded items go past the current page; for example, page 0 with 25 items.
    val hasClientPage = items.size > (page + 1) * pageSize
    val canLoadOlder = hasClientPage || window.nextAsset != null
    if (page > 0 || canLoadOlder || revealOlder) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Disabled while an older load is pending, so the page cannot move under the reveal
            // logic.
            TextButton(onClick = { page -= 1 }, enabled = page > 0 && !revealOlder) {
                activityNewerLabel()
            }
            Detail(stringResource(R.string.page_492c4, page + 1))
            TextButton(
                onClick = {
                    if (hasClientPage) {
                        page += 1
                    } else {
                        revealOlder = true
                        reads.loadMore(selected, (page + 2) * pageSize, include)
                    }
                },
                enabled = canLoadOlder && !state.loading,
            ) {
                Text(if (revealOlder) stringResource(R.string.loading_9e84d) else stringResource(R.string.older_1bb47))
            }
        }
    }
    // groupBy keeps the first-seen order of days and of items within each day, so the sorted order
    // survives.
    val groups = pageItems.groupBy { historyDate(it.transfer.timestamp) }
    groups.forEach { (day, dayItems) ->
        Text(historyDateLabel(day), color = DeepNavy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
        WalletCard {
            dayItems.forEachIndexed { index, item ->
                key(item.transfer) {
                    ActivityTransferRow(item, address, transfers, state.rates, currency, values)
                }
                if (index < dayItems.lastIndex) HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Color(0xFFE4E0EB))
            }
        }
    }
    // The first matching case wins: loading, then unavailable history, then hidden by thresholds,
    // then more history available, then truly empty.
    if (pageItems.isEmpty()) Detail(
        when {
            state.loading -> stringResource(R.string.loading_transfers_88212)
            !window.ready -> stringResource(R.string.history_is_unavailable_try_refreshing_9018d)
            hiddenCount > 0 -> stringResource(R.string.no_transfers_above_your_thresholds_in_2aa59)
            window.hasMore -> stringResource(R.string.no_transfers_in_the_loaded_date_45ccb)
            else -> stringResource(R.string.no_transfers_yet_a45b0)
        },
    )
    // The end-of-history note appears only when nothing more is loaded locally or remotely and the
    // page has items.
    if (!hasClientPage && window.limited) Detail(stringResource(R.string.older_history_is_available_on_tronscan_8ea57))
    else if (!hasClientPage && window.ready && !window.hasMore && pageItems.isNotEmpty()) Detail(stringResource(R.string.end_of_history_b4f5b))
    if (window.limited) TextButton({ explorerAddress(context, address) }) { activityFullHistoryOnTronscanLabel() }
}

@Composable
private fun ActivityTransferRow(
    item: ActivityItem,
    address: String,
    ledger: WalletTransferController?,
    rates: ReadValue<MarketSnapshot>,
    currencyCode: String,
    values: WalletActivityValues,
) {
    val transfer = item.transfer
    // Self transfers count as neither received nor sent here.
    val received = transfer.to == address && transfer.from != address
    val direction = transfer.direction(address)
    val selfTransfer = transfer.to == address && transfer.from == address
    val txFailed = item.status == "confirmed_failed"
    val succeeded = item.status == "confirmed_success"
    val tone = if (txFailed) Color(0xFF955149) else if (received) green else Navy
    // Acknowledged-unknown and unverified historical states come before reported outcomes. "Result
    // unknown" needs a prior check and no check running now.
    val status = when {
        item.local?.acknowledgedUnknown == true -> stringResource(R.string.unresolved_kept_in_history_9ef09)
        item.local?.let { it.historical && !it.terminal } == true && (ledger == null || !ledger.isChecking(item.transfer.txId)) -> stringResource(R.string.historical_result_unverified_de622)
        item.status == "confirmed_failed" -> stringResource(R.string.failure_reported_f0286)
        item.status == "pending" -> item.local?.confirmations?.let { stringResource(R.string.text_19_confirmations_5cc50, it) }
            ?: stringResource(R.string.confirming_adc70)
        item.status == "confirmed_success" -> stringResource(R.string.success_reported_578dc)
        (item.local?.checkedAt ?: 0L) > 0L && (ledger == null || !ledger.isChecking(item.transfer.txId)) -> stringResource(R.string.result_unknown_2136b)
        else -> stringResource(R.string.checking_network_906de)
    }
    // Expansion resets when the row shows a different transaction.
    var open by remember(transfer.txId) { mutableStateOf(false) }
    val context = LocalContext.current
    val valuation = values.values[values.key(item, currencyCode)]
    val fiat = valuation?.value
    Column(Modifier.fillMaxWidth().clickable { open = !open }, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(36.dp).background(if (received) SoftGreen else Color(0xFFE9E3F3), CircleShape), contentAlignment = Alignment.Center) {
                Text(if (txFailed) "!" else if (selfTransfer) "↔" else if (received) "↓" else "↑", fontSize = 21.sp, color = tone)
            }
            Column(Modifier.weight(1f)) {
                Text(if (txFailed) stringResource(R.string.send_failed_06e6a) else direction.localized(), color = DeepNavy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The address is shortened to its first 5 and last 4 characters.
                val counterparty = if (received) transfer.from else transfer.to
                Text("${counterparty.take(5)}…${counterparty.takeLast(4)}", color = Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(Modifier.weight(1.25f), horizontalAlignment = Alignment.End) {
                // Failed and self transfers get no sign; received gets "+", and every other case
                // gets "−".
                Text("${if (!txFailed && !selfTransfer) if (received) "+" else "−" else ""}${tokenAmount(transfer.units)} ${transfer.asset.name}", color = tone, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
                if (fiat != null) {
                    // For outgoing values, a null total is shown as a pending-fee label after the
                    // prefix.
                    val prefix = if (fiat.outgoing) stringResource(R.string.total_192db) else ""
                    val totalFiat = fiat.total?.let { fiatValueText(it, currencyCode) }
                    Text(prefix + (totalFiat ?: stringResource(R.string.pending_fee_2db3b)), color = Muted, fontSize = 12.sp, textAlign = TextAlign.End)
                } else if (succeeded || txFailed) {
                    Text(if (valuation?.error != null) stringResource(R.string.fiat_unavailable_3d6cd) else stringResource(R.string.fiat_value_2d6df), color = Muted, fontSize = 11.sp)
                }
                // A provider conflict warning replaces the normal status line.
                if (item.providerConflict) Text(stringResource(R.string.history_conflicts_with_signed_transfer_fdc59), color = Danger, fontSize = 11.sp)
                else Text(status, color = if (succeeded) green else Muted, fontSize = 11.sp)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Detail(shortTimeLabel(transfer.timestamp))
            Detail(if (open) stringResource(R.string.hide_details_5a03b) else stringResource(R.string.details_b055c))
        }
        if (open) {
            (if (item.providerConflict) stringResource(R.string.the_network_service_returned_different_transfer_981f8)
                else if (txFailed || succeeded) stringResource(R.string.outcome_reported_by_the_network_service_98fb4)
                else null)?.let { Detail(it) }
            // The retry callback passes true as the fourth argument to request.
            ActivityFiatDetails(item, fiat, valuation?.error, currencyCode) { values.request(item, address, currencyCode, true) }
            Detail(timeLabel(transfer.timestamp))
            Detail(stringResource(R.string.from_70214)); Text(transfer.from, color = DeepNavy, fontSize = 12.sp)
            Detail(stringResource(R.string.to_b3214)); Text(transfer.to, color = DeepNavy, fontSize = 12.sp)
            Detail(stringResource(R.string.transaction_id_e4369)); Text(transfer.txId, color = DeepNavy, fontSize = 12.sp)
            item.local?.let { local ->
                if (!(local.terminal && fiat != null)) TransferFee(local, rates, currencyCode)
                TransferProgress(local, ledger?.isChecking(local.id) == true)
                if (!local.terminal) Detail(if (local.historical || local.acknowledgedForContinuation) stringResource(R.string.rechecked_occasionally_the_result_remains_unverified_cbda0) else stringResource(R.string.updates_automatically_bd9f2))
                ledger?.let { TransferRecovery(local, it) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The clipboard label comes from WalletLanguages resources rather than the
                // composition's string resources.
                TextButton({ copyPublic(context, WalletLanguages.resources(context).getString(R.string.transaction_id_e4369), transfer.txId) }) { activityCopyIdLabel() }
                TextButton(onClick = { explorer(context, transfer.txId) }) { activityTronscanLinkLabel() }
            }
        }
    }
}
