package app.ralnotor.wallet.beta

/** The server limited reads (HTTP 429) or the shared cooldown is active; all reads wait. */
internal class TronReadBusyException(val retryAfterMillis: Long) :
    TronReadHaltedException(walletText(R.string.tron_read_limited))
