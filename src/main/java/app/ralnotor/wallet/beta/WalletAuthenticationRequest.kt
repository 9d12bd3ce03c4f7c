/*
 * Bundles a cipher, prompt texts and result callbacks for one authentication.
 */
package app.ralnotor.wallet.beta

import javax.crypto.Cipher

internal data class WalletAuthenticationRequest(
    val cipher: Cipher,
    val title: WalletText,
    val subtitle: WalletText,
    val onSuccess: (Cipher) -> Unit,
    val onFailure: (WalletText) -> Unit,
)
