/*
 * Builds the prefilled amount and recipient fields for a saved intent, together with a
 * colon-joined scope key. The recipient name comes from the request's paymentDetails first. For
 * resolve intents only, it falls back to the resolution's recipient name.
 */
package app.ralnotor.wallet.beta

internal class OfficeInputDraft(val key: String, val amount: String, val recipient: String)

internal fun officeInputDraft(saved: OfficeIntent): OfficeInputDraft {
    /**
     * The last part is localId for resolve intents, otherwise parentResolution or, when that is
     * null, rootKey.
     */
    val scope = listOf(saved.subject, saved.environment, saved.organization, saved.choice.obj("provider").string("routeBindingRef"), if (saved.family == "resolve") saved.localId else saved.parentResolution ?: saved.rootKey).joinToString(":")
    val fields = saved.request.fields["paymentDetails"] as? OObject
    val field = (fields?.fields?.get("recipientName") as? OString)?.value
    val name = if (saved.family == "resolve") {
        // Any failure gives a null name and so an empty recipient: a missing snapshot or
        // resolution, recipientName not allowed by either side, or an invalid name.
        runCatching {
            saved.snapshot!!.nullableObject("resolution")!!.let { resolution ->
                require(resolution.strings("allowedPaymentFields").contains("recipientName"))
                require(saved.choice.obj("capabilities").strings("paymentFields").contains("recipientName"))
                resolution.obj("recipient").string("name").also(OfficeUnicode::recipient)
            }
        }.getOrNull()
    } else null
    return OfficeInputDraft(
        scope,
        (saved.request.fields["amount"] as? OObject)?.string("units").orEmpty(),
        field ?: name.orEmpty(),
    )
}
