/*
 * Decodes JSON byte payloads into OObject values by checking them against a named definition from
 * an embedded schema, then applying cross-field rules the schema does not express. The schema's
 * "$defs" section is parsed once, on first use, into a validator shared by all calls. decode
 * covers Profile, History and Accounts; occupations checks a fixed list format; identity compares
 * an already decoded profile with a lease and an account. Every failed check throws through
 * require.
 */
package app.ralnotor.wallet.beta

internal object OfficeProfileProtocol {
    private val shape: OfficeShapeValidator by lazy {
        OfficeShapeValidator(
            (OfficeJson.parse(OfficeProfileSchemaV1.json.toByteArray()) as OObject).obj("\$defs"),
        )
    }

    fun decode(raw: ByteArray, definition: String): OObject {
        val parsed = OfficeJson.parse(raw)
        // A Profile whose schemaVersion is the number 2 goes to the version-2 decoder, which skips
        // the shape check and every Profile rule below.
        if (definition == "Profile" && (parsed as? OObject)?.fields?.get("schemaVersion") == ONumber("2")) {
            return OfficeImportedProfileV2.decode(parsed as OObject)
        }
        val value = shape.check(parsed, definition) as OObject
        when (definition) {
            "Profile" -> {
                val service = value.nullableString("diditEnvironment")
                val provider = value.nullableString("diditProviderEnvironment")
                // The two environment fields must both be null or form a matching pair (production
                // with live, or sandbox with sandbox), so setting only one of them fails.
                require(
                    (service == null && provider == null) ||
                        (service == "production" && provider == "live") ||
                        (service == "sandbox" && provider == "sandbox"),
                )
                require(value.strings("missingFields").distinct().size == value.strings("missingFields").size)
                require(value.objects("methods").size <= 16)
                // Up to 16 methods are allowed, each with a unique grantId, and each must match
                // the profile's organization, account and payment environment.
                require(value.objects("methods").map { it.string("grantId") }.distinct().size == value.objects("methods").size)
                value.objects("methods").forEach {
                    require(it.string("organizationId") == value.string("organizationId"))
                    require(it.string("accountId") == value.string("accountId"))
                    require(it.string("environment") == value.string("paymentEnvironment"))
                }
                // revision is held as a string but must parse as a Long, so "42" passes while
                // "4.2" or "" fails.
                require(value.string("revision").toLongOrNull() != null)
            }
            "History" -> require(value.objects("items").map { it.string("id") }.distinct().size == value.objects("items").size)
            "Accounts" -> {
                require(value.objects("accounts").map { it.string("accountId") }.distinct().size == value.objects("accounts").size)
                value.objects("accounts").forEach {
                    require(it.string("label").isNotBlank())
                    require(it.string("label").length <= 320)
                }
            }
        }
        return value
    }

    fun occupations(raw: ByteArray): OObject {
        val value = shape.check(OfficeJson.parse(raw), "Occupations") as OObject
        // Comparing the exact key set rejects any extra or missing top-level key, whatever the
        // schema allows.
        require(value.fields.keys == setOf("schemaVersion", "items", "format", "provenance"))
        require(
            value.number("schemaVersion") == 1L &&
                value.string("format") == "legacy" &&
                value.string("provenance") == "sqril_list_occupations",
        )
        val items = value.objects("items")
        require(items.size in 1..256)
        items.forEach {
            require(it.fields.keys == setOf("code", "label"))
            val code = it.string("code")
            val label = it.string("label")
            // Codes are printable ASCII without spaces; labels are non-blank, bounded and free of control characters.
            require(
                code.length in 1..128 &&
                    code.all { c -> c.code in 33..126 } &&
                    label.isNotBlank() &&
                    OfficeUnicode.scalarCount(label) <= 256 &&
                    label.none(Char::isISOControl),
            )
        }
        // Codes must be unique, while labels may repeat.
        require(items.map { it.string("code") }.distinct().size == items.size)
        return value
    }

    /**
     * Throws unless profile matches the lease's subject and environment and the account's organization
     * and account IDs.
     */
    fun identity(profile: OObject, lease: OfficeLease, account: OObject) {
        require(
            profile.string("subjectId") == lease.identity.subjectId &&
                profile.string("paymentEnvironment") == lease.identity.environment &&
                profile.string("organizationId") == account.string("organizationId") &&
                profile.string("accountId") == account.string("accountId"),
        )
    }
}
