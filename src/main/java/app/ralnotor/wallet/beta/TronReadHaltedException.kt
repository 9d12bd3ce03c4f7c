package app.ralnotor.wallet.beta

/** Base for read failures that halt further reads. */
internal sealed class TronReadHaltedException(userText: WalletText) :
    TronReadException(userText)
