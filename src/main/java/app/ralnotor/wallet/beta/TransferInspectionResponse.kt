/*
 * Parsed inspection JSON plus the wall-clock time its request flight began.
 */
package app.ralnotor.wallet.beta

import org.json.JSONObject

data class TransferInspectionResponse(val response: JSONObject, val requestedAt: Long)
