/*
 * Shows the balance panel of a send screen for one owner and asset, and labels a balance as
 * current or only last known. A clock state that ticks every five seconds recomposes the panel, so
 * freshness is checked again even when no new data arrives. WalletReadState is used only when its
 * address matches the owner. For USDT the panel also shows the TRX balance for fees, using the
 * same freshness rule.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Current means a value is present, the read is not stale, there is no error, and the update is no
 * later than now and under 60 seconds old. With updatedAt 1_000, a now of 60_999 counts as current
 * and 61_000 does not; an updatedAt in the future never counts.
 */
internal fun ReadValue<TronBalance>.isCurrentBalance(now: Long): Boolean = value != null && !stale && error == null && updatedAt != null && now >= updatedAt && now - updatedAt < 60_000L

@Composable
internal fun WalletSendBalance(owner: String, asset: TronAsset, state: WalletReadState, amountInput: (@Composable () -> Unit)? = null) {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the clock periodically so balance freshness is re-evaluated.
    LaunchedEffect(owner) { while (true) { now = System.currentTimeMillis(); delay(5_000) } }
    // Taking the larger clock stops recompositions between ticks from judging freshness with a
    // time up to five seconds old.
    val observedNow = maxOf(now, System.currentTimeMillis())
    // State for a different address is ignored, so another owner's balance shows as unavailable,
    // not as this owner's.
    val ownerState = state.takeIf { it.address == owner }
    val balance = (if (asset == TronAsset.TRX) ownerState?.trx else ownerState?.usdt) ?: ReadValue()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // Unsettled transfers turn even a fresh balance into a last-known one.
        val current = balance.isCurrentBalance(observedNow) && ownerState?.unsettledTransfers != true
        Text(when { balance.value != null -> "${if (current) stringResource(R.string.balance_6b3bc) else stringResource(R.string.last_known_balance_6c20f)}: ${balance.value.units.tokenAmount()} ${asset.name}"; ownerState?.loading == true -> stringResource(R.string.loading_balance_e3e07, asset.name); else -> stringResource(R.string.balance_unavailable_899b6, asset.name) }, color = deepNavy, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        amountInput?.invoke()
        // While loading, the updating text takes the place of the last-updated time.
        if (balance.value != null && (!current || ownerState?.loading == true)) {
            val updated = balance.updatedAt?.let { shortTimeLabel(it) }
            Detail(when { ownerState?.loading == true -> stringResource(R.string.updating_balance_77fb0); updated != null -> stringResource(R.string.last_updated_acc0b, updated); else -> stringResource(R.string.balance_needs_refreshing_bcb67) })
        }
        if (ownerState?.unsettledTransfers == true) Detail(stringResource(R.string.may_not_include_transfers_still_being_f95a9))
        if (asset == TronAsset.USDT) {
            val trx = ownerState?.trx ?: ReadValue()
            val fees = trx.value?.let { "${it.units.tokenAmount()} TRX" }
            // The fee balance gets the last-known marker under the same conditions as the main
            // balance.
            val trustedFees = trx.isCurrentBalance(observedNow) && ownerState?.unsettledTransfers != true
            Detail(fees?.let { stringResource(R.string.trx_for_fees_5f9b6, it, if (trustedFees) "" else stringResource(R.string.last_known_bb030)) } ?: if (ownerState?.loading == true) stringResource(R.string.loading_trx_balance_for_fees_016e6) else stringResource(R.string.trx_balance_for_fees_unavailable_c3d69))
            Detail(stringResource(R.string.usdt_transfers_also_need_trx_for_66533))
        } else {
            Detail(stringResource(R.string.keep_trx_for_the_network_fee_cf865))
        }
    }
}
