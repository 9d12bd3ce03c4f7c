/*
 * Records a rate between two assets as a string, with its timestamp, source reference and lock
 * flag.
 */
package app.ralnotor.wallet.beta

data class OrderRate(
    val baseAssetId: String,
    val quoteAssetId: String,
    val quoteUnitsPerBaseUnit: String,
    val asOfMillis: Long,
    val sourceRef: String,
    val locked: Boolean,
)
