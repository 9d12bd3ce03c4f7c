/*
 * Checks an OValue tree against JSON-Schema-like definitions held in one OObject, and returns the
 * value unchanged if it passes. check looks up a named definition, and validate recurses through
 * type unions, $ref, anyOf, const, enum and per-type limits. A failure surfaces as an exception
 * from require, a cast or a parser. Union and anyOf branches catch those exceptions to try the
 * next alternative.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

class OfficeShapeValidator(private val definitions: OObject) {
    fun check(value: OValue, definition: String): OValue {
        validate(value, definitions.obj(definition))
        return value
    }

    private fun validate(value: OValue, schema: OObject) {
        // A list of types passes if the value matches any single one of them
        when (val type = schema.fields["type"]) {
            is OArray -> {
                require(type.values.any {
                    // Each alternative reruns validate on a copy of the schema with type replaced
                    // by one entry. For example, ["string","null"] accepts an OString or ONull,
                    // and the other keywords still apply.
                    runCatching { validate(value, OObject(schema.fields + ("type" to it))) }.isSuccess
                })
                return
            }
            else -> Unit
        }
        schema.fields["\$ref"]?.let {
            // Resolved by the last path segment only, so "#/definitions/Name" looks up "Name".
            // Sibling keywords are ignored because of the return.
            validate(value, definitions.obj((it as OString).value.substringAfterLast('/')))
            return
        }
        schema.fields["anyOf"]?.let {
            // This branch also returns early, so const, enum and type beside anyOf are never
            // checked.
            require((it as OArray).values.any { option -> runCatching { validate(value, option as OObject) }.isSuccess })
            return
        }
        schema.fields["const"]?.let { require(value == it) }
        schema.fields["enum"]?.let { require(value in (it as OArray).values) }
        // A missing or unlisted type string adds no further check.
        when ((schema.fields["type"] as? OString)?.value) {
            "object" -> {
                require(value is OObject)
                val properties = schema.obj("properties")
                (schema.fields["required"] as? OArray)?.values?.forEach {
                    require(value.fields.containsKey((it as OString).value))
                }
                if (schema.fields["additionalProperties"] == OBoolean(false)) {
                    value.fields.keys.forEach { key -> require(key in properties.fields) }
                }
                // Each present field recurses into its property schema, while required only checks
                // that the field is present.
                value.fields.forEach { (key, child) -> validate(child, properties.obj(key)) }
            }
            "array" -> {
                require(value is OArray)
                (schema.fields["minItems"] as? ONumber)?.let { require(value.values.size >= it.value.toInt()) }
                (schema.fields["maxItems"] as? ONumber)?.let { require(value.values.size <= it.value.toInt()) }
                value.values.forEach { validate(it, schema.obj("items")) }
            }
            "string" -> {
                require(value is OString)
                // Lengths are counted with OfficeUnicode.scalarCount rather than String.length.
                val length = OfficeUnicode.scalarCount(value.value)
                (schema.fields["minLength"] as? ONumber)?.let { require(length >= it.value.toInt()) }
                (schema.fields["maxLength"] as? ONumber)?.let { require(length <= it.value.toInt()) }
                (schema.fields["pattern"] as? OString)?.let { pattern ->
                    require(Regex(pattern.value).matches(value.value))
                    // Up to 19 digits can still overflow a Long
                    if (pattern.value == "^[1-9][0-9]{0,18}$") require(value.value.toLongOrNull() != null)
                }
                if ((schema.fields["format"] as? OString)?.value == "date-time") {
                    // Only the UTC Z suffix is accepted, and Instant.parse then throws on any
                    // malformed remainder.
                    require(value.value.endsWith('Z'))
                    Instant.parse(value.value)
                }
                // The result is discarded, so only an exception from this call can reject the
                // value.
                if ((schema.fields["format"] as? OString)?.value == "uuid") OfficeDiditProtocol.uuid(value.value)
            }
            "integer" -> {
                require(value is ONumber)
                // Only canonical decimal integers pass, so "01", "+1", "1.0" and "1e3" fail even
                // though they are ONumber values.
                require(value.value.matches(Regex("-?(0|[1-9][0-9]*)")))
                // BigInteger compares against minimum and maximum at any size without overflow.
                val amount = java.math.BigInteger(value.value)
                (schema.fields["minimum"] as? ONumber)?.let { require(amount >= java.math.BigInteger(it.value)) }
                (schema.fields["maximum"] as? ONumber)?.let { require(amount <= java.math.BigInteger(it.value)) }
            }
            "boolean" -> require(value is OBoolean)
            "null" -> require(value == ONull)
        }
    }
}
