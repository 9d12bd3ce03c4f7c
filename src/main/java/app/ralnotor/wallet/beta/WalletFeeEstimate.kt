/*
 * Turns a JSON fee quote into a WalletFeeEstimate, throwing IllegalArgumentException unless every
 * figure is in range and the figures agree with each other and with the asset being sent. Amounts
 * are capped by the caller's budget and resource counts by a fixed ceiling.
 */
package app.ralnotor.wallet.beta

import java.math.BigInteger
import org.json.JSONException
import org.json.JSONObject

data class WalletFeeEstimate(val sun: Long, val activationSun: Long, val bandwidth: Long, val stakedAvailable: Long, val freeAvailable: Long, val bandwidthSource: String, val energy: Long, val energyAvailable: Long) {
    companion object {
        private fun parseAmount(json: JSONObject, budget: Long, key: String): Long {
            val value = json.getString(key).parseUnits()
            // Because budget is itself a Long, this bound keeps toLong below from overflowing; a
            // budget of 1000 accepts only 0 through 1000.
            require(value.signum() >= 0 && value <= BigInteger.valueOf(budget))
            return value.toLong()
        }

        private fun parseResource(json: JSONObject, key: String): Long {
            val value = json.getString(key).parseUnits()
            require(value.signum() >= 0 && value <= BigInteger.valueOf(1000000000000000L))
            return value.toLong()
        }

        @Throws(JSONException::class)
        fun parse(json: JSONObject, budget: Long, asset: TronAsset): WalletFeeEstimate {
            val estimate =
                WalletFeeEstimate(
                    parseAmount(json, budget, "estimated_sun"),
                    parseAmount(json, budget, "activation_sun"),
                    parseResource(json, "bandwidth_required"),
                    parseResource(json, "staked_available"),
                    parseResource(json, "free_available"),
                    json.getString("bandwidth_source"),
                    parseResource(json, "energy_required"),
                    parseResource(json, "energy_available"),
                )
            // The activation charge counts toward the total, so it cannot exceed it.
            require(estimate.activationSun <= estimate.sun)
            require(estimate.bandwidth in 1..2000000L)
            require(estimate.bandwidthSource in setOf("free", "staked", "burn"))
            // Free bandwidth needs enough free allowance and no activation charge; staked
            // bandwidth needs enough staked allowance.
            require(estimate.bandwidthSource != "free" || estimate.freeAvailable >= estimate.bandwidth && estimate.activationSun == 0L)
            require(estimate.bandwidthSource != "staked" || estimate.stakedAvailable >= estimate.bandwidth)
            // Plain TRX transfers use no energy. Other assets must need 1 to 100000000 energy and
            // cannot carry an activation charge.
            if (asset == TronAsset.TRX) require(estimate.energy == 0L)
            else require(estimate.energy in 1..100000000L && estimate.activationSun == 0L)
            // A zero-fee estimate must be fully covered by free or staked resources
            if (estimate.sun == 0L) require(estimate.bandwidthSource != "burn" && estimate.energyAvailable >= estimate.energy)
            return estimate
        }
    }
}
