/*
 * Holds the wallet's read-only screen state as one immutable value: address, loading flags, TRX
 * and USDT balances and histories, market rates, a notice and a history revision counter.
 */
package app.ralnotor.wallet.beta

/**
 * With every default, the state has no address, nothing loading, empty values and revision zero.
 */
internal data class WalletReadState(
    val address: String? = null,
    val loading: Boolean = false,
    val trx: ReadValue<TronBalance> = ReadValue(),
    val usdt: ReadValue<TronBalance> = ReadValue(),
    val trxHistory: HistoryFeed = HistoryFeed(),
    val usdtHistory: HistoryFeed = HistoryFeed(),
    val notice: WalletText? = null,
    val rates: ReadValue<MarketSnapshot> = ReadValue(),
    val ratesLoading: Boolean = false,
    val historyRevision: Long = 0,
    val unsettledTransfers: Boolean = false,
)
