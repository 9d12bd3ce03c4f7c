package app.ralnotor.wallet.beta

/** The read service refused access (HTTP 403); reads stop. */
internal class TronReadAccessException :
    TronReadHaltedException(walletText(R.string.tron_read_access_denied))
