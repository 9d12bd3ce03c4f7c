/*
 * Launches a credential step from options and passes back a result string or null.
 */
package app.ralnotor.wallet.beta

internal fun interface OfficeCredentialPort {
    fun launch(options: String, result: (String?) -> Unit)
}
