/*
 * Launches a creation step with the given options and delivers an OfficeCreationResult to the
 * callback.
 */
package app.ralnotor.wallet.beta

internal fun interface OfficeCreationPort {
    fun launch(options: String, result: (OfficeCreationResult) -> Unit)
}
