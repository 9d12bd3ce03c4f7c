/*
 * Records a locally started attempt: its owner, a configuration reference and a client request id,
 * all checked when it is built. data() turns it into an object with seven string fields. restore()
 * reads such an object back, and rejects any other key set and any environment other than sandbox
 * or production.
 */
package app.ralnotor.wallet.beta

class OfficeDiditLocalAttempt(
    val owner: OfficeDiditOwner,
    val configuration: String,
    val request: String,
    val attempted: Boolean = false,
    val originalRequest: String? = null
) {
    init {
        // Validate the identifiers up front; invalid values throw here.
        OfficeDiditProtocol.uuid(request)
        OfficeDiditProtocol.hash(configuration)
        // originalRequest is checked only when it is present; null skips the check.
        originalRequest?.let(OfficeDiditProtocol::uuid)
    }
    /**
     * Compares four owner fields but ignores sessionRef, so an owner from another session with the
     * same scope still matches.
     */
    fun sameScope(actual: OfficeDiditOwner): Boolean =
        owner.subject == actual.subject &&
            owner.organization == actual.organization &&
            owner.environment == actual.environment &&
            owner.scopeRef == actual.scopeRef
    fun data() = officeObject("subjectId" to OString(owner.subject),
        "organizationId" to OString(owner.organization),
        "environment" to OString(owner.environment),
        "sessionRef" to OString(owner.sessionRef),
        "scopeRef" to OString(owner.scopeRef),
        "configurationRef" to OString(configuration),
        "clientRequestId" to OString(request))
    companion object {
        fun restore(value: OObject, attempted: Boolean, original: String?): OfficeDiditLocalAttempt {
            // The key set must match exactly, so a missing or extra field throws
            // IllegalArgumentException.
            require(value.fields.keys == setOf("subjectId", "organizationId", "environment",
                "sessionRef", "scopeRef", "configurationRef", "clientRequestId"))
            val environment = value.string("environment")
            require(environment in setOf("sandbox", "production"))
            // The ids and refs go through uuid and hash, and the returned values become the
            // owner's fields.
            val owner = OfficeDiditOwner(OfficeDiditProtocol.uuid(value.string("subjectId")),
                OfficeDiditProtocol.uuid(value.string("organizationId")), environment,
                OfficeDiditProtocol.hash(value.string("sessionRef")), OfficeDiditProtocol.hash(value.string("scopeRef")))
            return OfficeDiditLocalAttempt(
                owner, value.string("configurationRef"), value.string("clientRequestId"), attempted, original)
        }
    }
    override fun toString(): String = "OfficeDiditLocalAttempt(redacted)"
}
