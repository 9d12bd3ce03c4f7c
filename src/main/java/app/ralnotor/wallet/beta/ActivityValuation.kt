/*
 * Carries one transfer's value in a currency, with optional fee, total and raw fee, plus quote and
 * transaction times.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal
import java.math.BigInteger

data class ActivityValuation(
    val currency: String,
    val amount: BigDecimal,
    val fee: BigDecimal?,
    val total: BigDecimal?,
    val feeSun: BigInteger?,
    val quoteTime: Long?,
    val transactionTime: Long,
    val outgoing: Boolean,
    val quoteProvider: String = "coingecko"
)
