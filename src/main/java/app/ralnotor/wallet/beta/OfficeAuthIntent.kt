/*
 * Holds a registration or recovery intent and builds the binding fingerprint over flow,
 * environment, secret and optional subject. The constructor rejects any other flow and passes
 * bindingHash and requestId through OfficeDiditProtocol's hash and uuid helpers. claimed returns a
 * copy with finishClaimed set, and toString hides all fields.
 */
package app.ralnotor.wallet.beta

internal class OfficeAuthIntent(
    val flow: String,
    val bindingHash: String,
    val requestId: String,
    val finishClaimed: Boolean,
) {
    init {
        require(flow in setOf("registration", "recovery"))
        OfficeDiditProtocol.hash(bindingHash)
        OfficeDiditProtocol.uuid(requestId)
    }

    fun claimed(): OfficeAuthIntent = OfficeAuthIntent(flow, bindingHash, requestId, true)
    override fun toString(): String = "OfficeAuthIntent(redacted)"

    companion object {
        fun invite(value: String) {
            // An invite is 16 to 1024 characters, each printable ASCII excluding space (codes 33
            // to 126).
            require(value.length in 16..1024 && value.all { it.code in 33..126 })
        }

        fun code(value: String) {
            // A code uses the same character range but is 8 to 128 long.
            require(value.length in 8..128 && value.all { it.code in 33..126 })
        }

        fun binding(flow: String, environment: String, secret: String, subject: String? = null): String {
            // Only "sandbox" and "production" are accepted as environments.
            require(environment in setOf("sandbox", "production"))
            // Registration takes an invite and no subject; recovery takes a code and a subject
            // that passes the uuid helper.
            when (flow) {
                "registration" -> {
                    invite(secret)
                    require(subject == null)
                }
                "recovery" -> {
                    code(secret)
                    OfficeDiditProtocol.uuid(requireNotNull(subject))
                }
                else -> throw IllegalArgumentException("Failed requirement.")
            }
            // The fingerprint is computed over a JSON object holding flow, environment, subject
            // (null for registration) and secret.
            return OfficeIntent.fingerprint(OfficeJson.encode(
                officeObject(
                    "flow" to OString(flow),
                    "environment" to OString(environment),
                    "subject" to officeNullable(subject),
                    "secret" to OString(secret),
                ),
            ))
        }
    }
}
