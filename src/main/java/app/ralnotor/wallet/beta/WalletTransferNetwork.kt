/*
 * Defines a transfer backend that prepares previews and sends JSON requests, and close does
 * nothing unless overridden.
 */
package app.ralnotor.wallet.beta

import org.json.JSONException
import org.json.JSONObject

interface WalletTransferNetwork : AutoCloseable {
    @Throws(TronReadException::class, JSONException::class)
    fun prepare(owner: String, recipient: String, asset: TronAsset, amount: String): TransferPreview

    fun request(path: String, body: JSONObject? = null): JSONObject

    override fun close() {}
}
