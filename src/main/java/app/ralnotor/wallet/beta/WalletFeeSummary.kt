/*
 * Renders the fee part of a transfer review: a headline fee from preview.feeEstimate, then, only
 * when an estimate exists, a fiat line, notes chosen by the estimate's fields, an estimated total
 * and the fee cap. Without an estimate it shows a single prompt to review the transfer again.
 */
package app.ralnotor.wallet.beta

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun WalletFeeSummary(
    preview: TransferPreview,
    market: ReadValue<MarketSnapshot> = ReadValue(),
    currency: String = "USD",
) {
    val estimate = preview.feeEstimate
    Text(stringResource(R.string.estimated_network_fee_9c81c), color = muted, fontSize = 12.sp)
    // With no estimate the headline shows the unavailable text instead of any amount.
    Text(
        text = estimate?.sun?.let { "${tokenAmount(it.toBigInteger())} TRX" } ?: stringResource(R.string.unavailable_b4c2f),
        color = deepNavy,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
    )
    estimate?.let { fee ->
        WalletFeeFiat(fee.sun.toBigInteger(), market, currency)
        if (fee.sun == 0L) {
            Detail(stringResource(R.string.the_network_estimates_that_your_resources_14cc9))
        }
        // The bandwidth note shows only when bandwidth is paid by burning and no activation is
        // charged, quoting the larger of free and staked availability, e.g. free 300 and staked 0
        // gives 300 against the bandwidth needed.
        if (fee.bandwidthSource == "burn" && fee.activationSun == 0L) {
            Detail(stringResource(
                R.string.bandwidth_available_needed_paid_in_trx_65a3a,
                maxOf(fee.freeAvailable, fee.stakedAvailable),
                fee.bandwidth,
            ))
        }
        if (fee.activationSun > 0) {
            Detail(stringResource(
                R.string.includes_trx_to_activate_the_recipient_31bdd,
                tokenAmount(fee.activationSun.toBigInteger()),
            ))
        }
        val amount = parseUnits(preview.intent.amountUnits)
        // For TRX the fee joins the amount in one sum, e.g. amount 1000000 plus fee 345000 gives
        // tokenAmount(1345000); any other asset shows the two side by side, labelled USDT.
        val total = if (preview.intent.assetId == "TRX") {
            "${tokenAmount(amount + fee.sun.toBigInteger())} TRX"
        } else {
            "${tokenAmount(amount)} USDT + ${tokenAmount(fee.sun.toBigInteger())} TRX"
        }
        Detail(stringResource(R.string.estimated_total_37973, total))
        // Only USDT transfers show the energy limit as a separate maximum; every other asset gets
        // the bandwidth note instead.
        if (preview.intent.assetId == "USDT") {
            Text(
                stringResource(R.string.maximum_energy_charge_you_authorize_478b7),
                color = deepNavy,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "${tokenAmount(preview.energyLimit.toBigInteger())} TRX",
                color = deepNavy,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Detail(stringResource(
                R.string.this_limit_is_part_of_your_e91b7,
            ))
        } else {
            Detail(stringResource(
                R.string.tron_sets_the_actual_bandwidth_and_2d963,
            ))
        }
        // This note uses the intent's authorized fee cap, not the estimate, so it can differ from
        // the fee shown above.
        Detail(stringResource(
            R.string.balance_budget_trx_for_fees_and_438a7,
            tokenAmount(parseUnits(preview.intent.authorizedFeeCapSun)),
        ))
    } ?: Detail(stringResource(R.string.review_the_transfer_again_to_get_867bc))
}
