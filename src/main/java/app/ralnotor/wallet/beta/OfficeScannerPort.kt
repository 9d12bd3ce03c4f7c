/*
 * Starts a scan and passes the result to a callback as a nullable string.
 */
package app.ralnotor.wallet.beta

interface OfficeScannerPort {
    fun launch(result: (String?) -> Unit)
}
