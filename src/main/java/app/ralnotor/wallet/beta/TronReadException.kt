/*
 * An IO failure that carries wallet text for the user.
 */
package app.ralnotor.wallet.beta

import java.io.IOException

internal open class TronReadException(
    val userText: WalletText
) : IOException("Wallet network request failed")
