/*
 * Contract for running one authentication request against its callbacks.
 */
package app.ralnotor.wallet.beta

internal interface WalletAuthenticator {
    fun authenticate(request: WalletAuthenticationRequest)
}
