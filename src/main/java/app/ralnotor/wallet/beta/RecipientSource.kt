package app.ralnotor.wallet.beta

/** Records where the current recipient text came from. */
enum class RecipientSource { MANUAL, CLIPBOARD, QR }
