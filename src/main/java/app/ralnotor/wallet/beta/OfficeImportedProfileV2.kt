/*
 * Checks that a schema-version-2 imported profile matches a fixed sandbox test shape and returns
 * it unchanged, failing through require on any mismatch. decode checks the exact top-level keys
 * and fixed values, validates each method against the schema's $defs, and then checks the identity
 * source and its observation against the server time. verified and sourceDeadline read fields that
 * decode has already checked. sourceDeadline turns the gap between serverTime and usableUntil into
 * a deadline on the caller's clock. time accepts only UTC "Z" timestamps before parsing.
 */
package app.ralnotor.wallet.beta

import java.time.Duration
import java.time.Instant

internal object OfficeImportedProfileV2 {
    /**
     * Built on first access, so the schema JSON is parsed only when the first method is checked;
     * the validator receives only the schema's $defs object.
     */
    private val methodShape by lazy { OfficeShapeValidator(
        (OfficeJson.parse(OfficeProfileSchemaV1.json.toByteArray(Charsets.UTF_8)) as OObject)
            .obj("\$defs")) }

    /**
     * A null object or a missing schemaVersion gives false, not an error.
     */
    fun isProfile(value: OObject?): Boolean =
        value?.fields?.get("schemaVersion") == ONumber("2")

    fun decode(value: OObject): OObject {
        // The key set must match exactly, so one extra or one missing key rejects the whole
        // profile.
        require(value.fields.keys == setOf("schemaVersion", "subjectId", "organizationId",
            "accountId", "paymentEnvironment", "revision", "enabled", "profileLabel",
            "identitySource", "registrationStatus", "missingFields", "supplement", "methods",
            "serverTime", "nextPollAfterMs", "customerTransfer", "paynara"))
        require(isProfile(value) && value.string("paymentEnvironment") == "sandbox")
        listOf("subjectId", "organizationId", "accountId")
            .forEach { OfficeDiditProtocol.uuid(value.string(it)) }
        // Example: "1" passes, while "0" and "01" fail.
        decimal(value.string("revision"), positive = true)
        value.bool("enabled")
        require(value.string("profileLabel") == "Тестовый профиль сотрудника")
        require(value.string("registrationStatus") in setOf("not_registered", "confirmed"))
        require(value.array("missingFields").isEmpty() && value.get("supplement") == ONull)
        require(value.get("nextPollAfterMs") == ONumber("5000") &&
            !value.bool("customerTransfer") && !value.bool("paynara"))
        val methods = objects(value, "methods")
        // Example: two methods with the same grantId leave one distinct id against a size of 2,
        // which fails.
        require(methods.size <= 16 && methods.map { it.string("grantId") }.distinct().size ==
            methods.size)
        methods.forEach { method ->
            methodShape.check(method, "Method")
            // Every method must belong to the profile's own organization and account and to the
            // sandbox.
            require(method.string("organizationId") == value.string("organizationId") &&
                method.string("accountId") == value.string("accountId") &&
                method.string("environment") == "sandbox")
        }
        val source = value.obj("identitySource")
        require(source.fields.keys == setOf("kind", "status", "provider", "environment",
            "providerEnvironment", "originalOwnerPreserved", "testSupplement", "evidenceRevision",
            "observation"))
        require(source.string("kind") == "employee_test_import" && source.string("provider") ==
            "didit" && source.string("environment") == "production" &&
            source.string("providerEnvironment") == "live" &&
            source.bool("originalOwnerPreserved") && source.bool("testSupplement"))
        // Unlike revision, evidenceRevision may be "0".
        decimal(source.string("evidenceRevision"), positive = false)
        require(source.string("status") in setOf(
            "unobserved", "verified_current", "unavailable", "expired", "revoked"
        ))
        val observation = source.obj("observation")
        require(observation.fields.keys == setOf("checkedAt", "usableUntil", "current",
            "checksApproved", "originalIdentityMatched", "configuredScopeMatched",
            "existingCustomerMatched"))
        val checks = listOf("current", "checksApproved", "originalIdentityMatched",
            "configuredScopeMatched", "existingCustomerMatched").map { observation.bool(it) }
        val now = time(value.string("serverTime"))
        // Only verified_current needs all five flags true and a live time window.
        if (source.string("status") == "verified_current") {
            require(checks.all { it })
            val checked = time(observation.string("checkedAt"))
            // Example: checkedAt 12:00:00 and usableUntil 12:00:30 accept a serverTime from
            // 12:00:00 up to 12:00:29.999; a usableUntil of 12:00:31 fails.
            val usable = time(observation.string("usableUntil"))
            // The observation must be usable for at most 30 seconds and cover the server time.
            require(
                usable > checked &&
                    usable <=
                    checked.plusSeconds(30) &&
                    usable <= now.plusSeconds(30) &&
                    now >= checked && now < usable
            )
        } else {
            // Every other status must carry all five flags false and both timestamps null.
            require(checks.none { it } && observation["checkedAt"] == ONull &&
                observation["usableUntil"] == ONull)
        }
        return value
    }

    fun verified(value: OObject): Boolean =
        value.obj("identitySource").string("status") == "verified_current"

    /**
     * Gives 0 for unverified profiles. Example: serverTime 12:00:10, usableUntil 12:00:30 and
     * started 1000 give 20000 remaining and a deadline of 21000. A gap under 1 ms truncates to 0
     * and fails the range check, and an overflowing sum throws ArithmeticException.
     */
    fun sourceDeadline(value: OObject, started: Long): Long {
        if (!verified(value)) return 0
        val remaining = Duration.between(
            time(value.string("serverTime")),
            time(value.obj("identitySource").obj("observation").string("usableUntil"))
        ).toMillis()
        require(remaining in 1L..30_000L)
        return Math.addExact(started, remaining)
    }

    private val utc = Regex(
        "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z"
    )

    /**
     * The regex fixes the layout and the Z suffix, but a value such as month 13 still passes it
     * and then makes Instant.parse throw.
     */
    fun time(value: String): Instant {
        require(utc.matches(value))
        return Instant.parse(value)
    }

    // Canonical non-negative (or strictly positive) decimal that fits in a Long.
    private fun decimal(value: String, positive: Boolean) {
        require(Regex(if (positive) "[1-9][0-9]{0,18}" else "0|[1-9][0-9]{0,18}").matches(value))
        // The regex admits 19 digits, so "9999999999999999999" passes it but is rejected here
        // because it exceeds Long.MAX_VALUE.
        require(value.toLongOrNull() != null)
    }
}
