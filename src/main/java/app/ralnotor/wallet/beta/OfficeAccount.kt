/*
 * Manages the office sign-in session on top of a PaymentAccountSessionGate. begin opens a login
 * ticket, a challenge method plus finish (or deviceKeyLogin) runs a passkey, registration,
 * recovery or device-key ceremony over the transport, and complete turns the verified result into
 * the current OfficeLease and saves it. restore reloads a saved session: it either re-checks it
 * with GET /v1/auth/office/me or, for an expired device-key session, signs in with the device key
 * again. lease and restoring are shared state guarded by the object's monitor, while network calls
 * run outside it. A lease counts only while the gate's current identity matches it.
 */
package app.ralnotor.wallet.beta

import java.io.Closeable
import java.time.Instant
import java.time.temporal.ChronoUnit

internal const val OFFICE_DEVICE_SUBJECT: String = "66ebf94d-b50f-48b5-b3cf-72816e14bc2f"

/**
 * Every expiry comparison reads the clock through now. When sessions is null nothing is saved,
 * loaded or cleared, and restore returns false.
 */
internal class OfficeAccount(
    private val transport: OfficeTransport,
    val environment: String,
    private val gate: PaymentAccountSessionGate = PaymentAccountSessionGate(),
    private val now: () -> Instant = { Instant.now() },
    private val sessions: OfficeSessionStore? = null,
    private val deviceAuthKey: OfficeDeviceAuthKey? = null
) : Closeable {
    // Set only by complete and by the passkey branch of restore. It is cleared by logout, close,
    // begin, a successful cancel, and by current once the lease expires or its identity no longer
    // matches the gate.
    private var lease: OfficeLease? = null
    // The ticket of a restore in progress. restore compares it by identity after each unlocked
    // step, so clearing it through begin, logout, close or cancelRestore makes that restore return
    // false or throw.
    private var restoring: PaymentLoginTicket? = null

    init {
        require(environment in setOf("sandbox", "production"))
    }

    // Requires a device auth key. deviceKeyLogin, and restore for device-key sessions, refuse to
    // run without it.
    val deviceKeySupported: Boolean
        get() = deviceAuthKey != null && OFFICE_DEVICE_SUBJECT
            .isNotEmpty()

    @Synchronized
    fun current(): OfficeLease? {
        val current = lease ?: return null
        // If the gate no longer reports this lease's identity, the lease is stale, and logout
        // drops it and clears the saved session.
        if (gate.current() != current.identity) {
            logout()
            return null
        }
        if (current.expiresAt <= now()) {
            // An expired device-key lease keeps its saved session so that restore can sign in with
            // the device key again. An expired passkey lease goes through logout, which also
            // clears storage.
            if (current.deviceKey) {
                gate.logout()
                lease = null
            } else {
                logout()
            }
            return null
        }
        return current
    }

    @Synchronized
    fun begin(expectedSubject: String? = null): PaymentLoginTicket {
        // Starting a new login discards any saved session, pending restore and lease before asking
        // the gate for a ticket.
        sessions?.clear()
        restoring = null
        lease = null
        return gate.beginLogin(expectedSubject, environment)
    }

    private fun version(v: OObject) {
        // schemaVersion must be exactly the number 1; this is checked on every response parsed
        // here.
        require(v["schemaVersion"] == ONumber("1"))
    }

    private fun challenge(
        ticket: PaymentLoginTicket,
        response: OObject,
        flow: OfficeAuthFlow,
        intent: OfficeAuthIntent? = null,
        expectedSubject: String? = null
    ): OfficeChallenge {
        version(response)
        // Login responses carry request options, and every other flow carries creation options.
        val field = if (flow == OfficeAuthFlow.LOGIN) {
            "publicKeyCredentialRequestOptions"
        } else {
            "publicKeyCredentialCreationOptions"
        }
        val expected = setOf("schemaVersion", field, "expiresAt")
        // Identifier fields per flow: login has only ceremonyId, registration and device
        // enrollment have both ids, and recovery has only attemptId.
        val names = when (flow) {
            OfficeAuthFlow.LOGIN -> setOf("ceremonyId")

            OfficeAuthFlow.REGISTRATION,
            OfficeAuthFlow.DEVICE_ENROLLMENT -> setOf("ceremonyId", "attemptId")

            OfficeAuthFlow.RECOVERY -> setOf("attemptId")
        }
        val device = flow == OfficeAuthFlow.DEVICE_ENROLLMENT
        // The key set must match exactly, and device enrollment also carries enrollment and
        // subjectId. For a login, the required set is schemaVersion,
        // publicKeyCredentialRequestOptions, expiresAt and ceremonyId.
        require(
            response.fields.keys == (
                expected + names + if (device) {
                setOf("enrollment", "subjectId")
            } else {
                setOf()
            }
            )
        )
        // Device enrollment takes its subject from the response and requires the
        // additional_passkey enrollment and the fixed device subject. Other flows use the caller's
        // expectedSubject, which only recovery passes.
        val subject = if (device) {
            require(
                response.string(
                    "enrollment"
                ) == "additional_passkey"
            )
            OfficeDiditProtocol.uuid(
                response.string("subjectId")
            ).also {
                require(
                    it ==
                        OFFICE_DEVICE_SUBJECT
                )
            }
        } else {
            expectedSubject
        }
        // Every identifier present must parse as a UUID.
        for (name in names) OfficeDiditProtocol.uuid(response.string(name))
        // Recovery is tracked by attemptId and every other flow by ceremonyId; finish sends it
        // back under the matching name.
        val identifier = response.string(if (flow != OfficeAuthFlow.RECOVERY) "ceremonyId" else "attemptId")
        val expiresAt = time(response, "expiresAt")
        require(
            expiresAt > now()
        )
        val optionsObject = response.obj(field)
        // The challenge must be 16 to 4096 characters long, inclusive.
        require(16 <= optionsObject.string("challenge").length && optionsObject.string("challenge").length < 4097)
        // Request options name the relying party in rpId, and creation options in rp.id. The value
        // must be non-blank and at most 253 characters.
        val relying = if (flow == OfficeAuthFlow.LOGIN) optionsObject.string("rpId") else optionsObject.obj("rp").string("id")
        require(relying.isNotBlank() && relying.length <= 253)
        if (flow != OfficeAuthFlow.LOGIN) {
            // Creation flows also need a user id of 1 to 1024 characters.
            require(1 <= optionsObject.obj("user").string("id").length && optionsObject.obj("user").string("id").length < 1025)
        }
        // The checked options are re-encoded as UTF-8 JSON text for the OfficeChallenge.
        val optionsJson = OfficeJson.encode(optionsObject).toString(Charsets.UTF_8)
        return OfficeChallenge(ticket, identifier, optionsJson, expiresAt, flow, intent, subject)
    }

    // Starts a passkey login with an empty body. No expected subject is passed, so finish accepts
    // whichever user the server reports.
    fun challenge(
        ticket: PaymentLoginTicket,
        cancel: OfficeCancellation
    ): OfficeChallenge = challenge(
        ticket,
        request("/v1/auth/office/passkey/login/begin", officeObject(), cancel),
        OfficeAuthFlow.LOGIN
    )

    fun registrationChallenge(
        ticket: PaymentLoginTicket,
        invite: String,
        intent: OfficeAuthIntent,
        cancel: OfficeCancellation
    ): OfficeChallenge {
        OfficeAuthIntent.invite(invite)
        // The intent must be a registration whose finish is not yet claimed. Its requestId is sent
        // as clientRequestId.
        require(intent.flow == "registration" && !intent.finishClaimed)
        // An invite with the KCDEVICE1_ prefix selects the device-enrollment endpoints and flow;
        // any other valid invite is a normal registration.
        val device = invite.startsWith("KCDEVICE1_")
        return challenge(
            ticket, request(
                if (device) {
                    "/v1/auth/office/device-enrollment/begin"
                } else {
                    "/v1/auth/office/registration/begin"
                },
                officeObject(
                    "inviteToken" to OString(invite),
                    "clientRequestId" to OString(intent.requestId)
                ), cancel
            ),
            if (device) {
                OfficeAuthFlow.DEVICE_ENROLLMENT
            } else {
                OfficeAuthFlow.REGISTRATION
            },
            intent
        )
    }

    fun recoveryChallenge(
        ticket: PaymentLoginTicket,
        subject: String, code: String, intent: OfficeAuthIntent,
        cancel: OfficeCancellation
    ): OfficeChallenge {
        OfficeDiditProtocol.uuid(subject)
        OfficeAuthIntent.code(code)
        // The intent must be an unclaimed recovery. The subject is passed on so that finish
        // requires the server's userId to equal it.
        require(intent.flow == "recovery" && !intent.finishClaimed)
        return challenge(
            ticket,
            request(
                "/v1/auth/office/recovery/begin", officeObject(
                    "userId" to OString(subject), "recoveryCode" to OString(code),
                    "clientRequestId" to OString(intent.requestId)
                ), cancel
            ),
            OfficeAuthFlow.RECOVERY, intent, subject
        )
    }

    // The kit must belong to the given subject when one is passed, and must hold 1 to 20 distinct
    // codes, each checked by OfficeAuthIntent.code.
    private fun kit(value: OObject, subject: String? = null): OfficeRecoveryKit {
        require(value.fields.keys == setOf("userId", "codes"))
        val user = OfficeDiditProtocol.uuid(value.string("userId"))
        require(subject == null || subject == user)
        val codes = strings(value, "codes")
        require(1 <= codes.size && codes.size < 21 && codes.distinct().size == codes.size)
        codes.forEach { OfficeAuthIntent.code(it) }
        return OfficeRecoveryKit(user, codes)
    }

    fun finish(
        challenge: OfficeChallenge,
        assertion: String, cancel: OfficeCancellation
    ): OfficeVerifiedLogin {
        // Before anything is sent, the challenge must still be valid and the assertion must be 2
        // to 262144 UTF-8 bytes that parse as a JSON object.
        require(challenge.expiresAt > now() && 2 <= assertion.toByteArray().size && assertion.toByteArray().size < 262145)
        require(OfficeJson.parse(assertion.toByteArray(), 262144) is OObject)
        val path = when (challenge.flow) {
            OfficeAuthFlow.LOGIN -> "/v1/auth/office/passkey/login/finish"
            OfficeAuthFlow.REGISTRATION -> "/v1/auth/office/registration/finish"
            OfficeAuthFlow.DEVICE_ENROLLMENT -> "/v1/auth/office/device-enrollment/finish"
            OfficeAuthFlow.RECOVERY -> "/v1/auth/office/recovery/finish"
        }
        val recovery = challenge.flow == OfficeAuthFlow.RECOVERY
        val device = challenge.flow == OfficeAuthFlow.DEVICE_ENROLLMENT
        val identifier = if (recovery) "attemptId" else "ceremonyId"
        val response = request(
            path,
            officeObject(identifier to OString(challenge.ceremony), "credentialJson" to OString(assertion), "deviceLabel" to OString("RalnoTor Android")),
            cancel
        )
        version(response)
        // Expected keys are the base set, plus recoveryKit when challenge.creation is set and the
        // flow is not device enrollment, plus requiresPasskeyLogin for recovery.
        val expected = setOf("schemaVersion", "userId", "sessionToken", "sessionExpiresAt", "authMethod", "enrollmentMethod", "officeAccess") +
            (if (challenge.creation && !device) setOf("recoveryKit") else emptySet()) +
            if (recovery) setOf("requiresPasskeyLogin") else emptySet()
        require(response.fields.keys == expected)
        val subject = OfficeDiditProtocol.uuid(response.string("userId"))
        require(challenge.expectedSubject == null || subject == challenge.expectedSubject)
        // Recovery must report the recovery_code method; every other flow must report passkey.
        require(response.string("enrollmentMethod") == "invite_passkey" && response.string("authMethod") == if (recovery) "recovery_code" else "passkey")
        val access = response.string("officeAccess")
        require(access in setOf("pending_control", "authorized", "suspended_recovery"))
        // A registration must start with pending_control. A recovery must be suspended_recovery
        // and demand a passkey login.
        if (challenge.flow == OfficeAuthFlow.REGISTRATION) require(access == "pending_control")
        if (recovery) require(access == "suspended_recovery" && response.bool("requiresPasskeyLogin"))
        val sessionToken = response.string("sessionToken")
        // The token must be 1 to 2048 characters, each an ASCII letter or digit or one of - . _ ~
        // + / =.
        require(sessionToken.length in 1..2048 && sessionToken.all { it.code in 0x21..0x7e && (it.isLetterOrDigit() || it in "-._~+/=") })
        // The expiry is truncated to microseconds. projection later compares the /me expiry with
        // this stored value by equality.
        val expiry = time(response, "sessionExpiresAt").truncatedTo(ChronoUnit.MICROS)
        require(expiry > now())
        // A recovery result carries an empty token and requiresPasskeyLogin set, so complete
        // returns false for it.
        return OfficeVerifiedLogin(
            challenge.ticket, subject, if (recovery) {
                ""
            } else {
                sessionToken
            }, expiry,
            access, if (challenge.creation && !device) {
                kit(response.obj("recoveryKit"), subject)
            } else {
                null
            },
            recovery
        )
    }

    fun deviceKeyLogin(
        ticket: PaymentLoginTicket,
        invite: String?, cancel: OfficeCancellation,
        beforeFinish: () -> Unit
    ): OfficeVerifiedLogin {
        require(deviceKeySupported)
        val deviceAuthKey = requireNotNull(deviceAuthKey)
        // Without an invite, the existing public key is required. With a KCDEVICE2_ invite,
        // ensureKey supplies one and the action becomes enroll.
        val publicKey = if (invite == null) {
            requireNotNull(deviceAuthKey.publicKey())
        } else {
            OfficeAuthIntent.invite(invite)
            require(invite.startsWith("KCDEVICE2_"))
            deviceAuthKey.ensureKey()
        }
        val fingerprint = OfficePaynaraInstallationKey.digest(publicKey)
        val action = if (invite == null) "login" else "enroll"
        val path = "/v1/auth/office/device-key/$action"
        val fields = linkedMapOf<String, OValue>(
            "publicKey" to OString(OfficePaynaraInstallationKey.base64(publicKey))
        )
        if (invite != null) {
            fields["inviteToken"] = OString(invite)
        }
        val begin = request(
            "$path/begin",
            OObject(fields),
            cancel
        )
        version(begin)
        require(begin.fields.keys == setOf("schemaVersion", "ceremonyId", "subjectId", "fingerprint", "nonce", "expiresAt"))
        val subject = OfficeDiditProtocol.uuid(begin.string("subjectId"))
        val ceremony = OfficeDiditProtocol.uuid(begin.string("ceremonyId"))
        val expiresAt = time(begin, "expiresAt")
        val nonce = begin.string("nonce")
        // The server must name the fixed device subject and echo the fingerprint of the local
        // public key.
        require(
            subject ==
                OFFICE_DEVICE_SUBJECT &&
                begin.string("fingerprint") == fingerprint
        )
        // The nonce must be 64 lowercase hex characters, and the ceremony must expire after now
        // but no more than 120 seconds ahead.
        require(nonce.matches(Regex("[0-9a-f]{64}")) && expiresAt > now() && expiresAt <= now().plusSeconds(120))
        // The signed message joins these seven values with newlines, ending with expiresAt in
        // epoch seconds.
        val message = listOf("ralnotor-office-device-auth-v1", action, subject, fingerprint, ceremony, nonce, expiresAt.epochSecond.toString())
            .joinToString("\n").toByteArray()
        val signature = OfficePaynaraInstallationKey.base64(deviceAuthKey.sign(message))
        // beforeFinish runs after signing and before the finish request; restore uses it to stop
        // if its ticket was superseded meanwhile.
        beforeFinish()
        val response = request(
            "$path/finish",
            officeObject("ceremonyId" to OString(ceremony), "signature" to OString(signature)),
            cancel
        )
        version(response)
        require(
            response.fields.keys ==
                setOf(
                    "schemaVersion",
                    "userId",
                    "sessionToken",
                    "sessionExpiresAt",
                    "authMethod",
                    "enrollmentMethod",
                    "officeAccess"
                )
        )
        // A device-key sign-in must come back for the same subject, with the office_device method,
        // and always with pending_control access.
        require(response.string("userId") == subject && response.string("authMethod") == "office_device" && response.string("enrollmentMethod") == "invite_device_key" && response.string("officeAccess") == "pending_control")
        val sessionToken = response.string("sessionToken")
        val expiry = time(response, "sessionExpiresAt").truncatedTo(ChronoUnit.MICROS)
        OfficeSavedSession(subject, environment, sessionToken, expiry)
        require(expiry > now())
        // deviceKey is set, so complete(challenge, verified) refuses this result and only
        // complete(verified) accepts it.
        return OfficeVerifiedLogin(
            ticket,
            subject,
            sessionToken,
            expiry,
            "pending_control",
            null,
            false,
            deviceKey = true
        )
    }

    @Synchronized
    fun complete(challenge: OfficeChallenge, verified: OfficeVerifiedLogin): Boolean =
        verified.ticket === challenge.ticket && !verified.deviceKey && complete(verified)

    @Synchronized
    fun complete(verified: OfficeVerifiedLogin): Boolean {
        // Recovery results and results whose expiry has passed are rejected before the gate is
        // touched.
        if (verified.requiresPasskeyLogin || verified.expiry <= now()) {
            return false
        }
        if (!gate.completeLogin(
                verified.ticket,
                verified.subject,
                environment
            )) {
            return false
        }
        // If saving fails, the gate login is undone and the lease cleared before rethrowing, so no
        // lease is left without its stored session.
        try {
            sessions?.save(
                OfficeSavedSession(
                    subject = verified.subject,
                    environment = environment,
                    token = verified.token,
                    expiry = verified.expiry,
                    deviceKey = verified.deviceKey
                )
            )
        } catch (failure: Exception) {
            gate.logout()
            lease = null
            throw failure
        }
        // The lease stores the gate's identity, which current compares on every read.
        val identity = requireNotNull(gate.current())
        lease = OfficeLease(
            identity,
            verified.token,
            verified.expiry,
            verified.access,
            verified.deviceKey
        )
        return true
    }

    // Returns true if a lease is already current or the saved session was restored. Returns false
    // when nothing usable is saved or the restore was superseded. Errors from the network or the
    // profile check are thrown.
    fun restore(cancel: OfficeCancellation): Boolean {
        cancel.check()
        // Decisions and ticket creation happen under the lock. The network work below runs
        // unlocked, and each later locked step checks that restoring is still this ticket.
        val (saved, expiredNow, ticket) = synchronized(this) {
            if (current() != null) {
                return true
            }
            // A saved session that cannot be loaded is cleared and treated as absent.
            val saved = try {
                sessions?.load()
            } catch (_: Exception) {
                sessions?.clear()
                return false
            } ?: return false
            // A session for another environment, or a device-key session this account cannot
            // renew, is cleared.
            if (saved.environment != environment ||
                (
                    saved.deviceKey &&
                        (
                            !deviceKeySupported ||
                                saved.subject !=
                                    OFFICE_DEVICE_SUBJECT
                            )
                    )
            ) {
                sessions?.clear()
                return false
            }
            // An expired device-key session is renewed by signing in with the device key again.
            val expiredNow = saved.deviceKey && saved.expiry <= now()
            // An expired passkey session is cleared and gives false. An expired device-key session
            // is cleared too but continues to a device-key sign-in; for example, one that expired
            // a minute ago yields expiredNow true.
            if (saved.expiry <= now()) {
                sessions?.clear()
                if (!expiredNow) {
                    return false
                }
            }
            cancel.check()
            // The ticket expects the saved subject, so the gate can only complete the login for
            // that user.
            val ticket = gate.beginLogin(saved.subject, environment)
            restoring = ticket
            Triple(saved, expiredNow, ticket)
        }
        return try {
            cancel.check()
            if (expiredNow) {
                val login = deviceKeyLogin(
                    ticket,
                    null,
                    cancel
                ) {
                    synchronized(this) {
                        // If the restore was superseded, check throws before the finish request is
                        // sent. The outer catch then leaves the ticket alone because restoring no
                        // longer matches.
                        check(restoring === ticket)
                        cancel.check()
                    }
                }
                synchronized(this) {
                    cancel.check()
                    if (restoring !== ticket) {
                        return false
                    }
                    // complete saves the new session and sets the lease. When it refuses, the
                    // ticket is handed back to the gate.
                    val completed = complete(login)
                    restoring = null
                    if (!completed) {
                        gate.cancelLogin(ticket)
                    }
                    completed
                }
            } else {
                val response = try {
                    transport.send(
                        "GET",
                        "/v1/auth/office/me",
                        saved.token,
                        null,
                        cancel
                    )
                } catch (_: Exception) {
                    // Any transport error maps to status 0 with network_failure.
                    throw OfficeProfileFailure(0, "network_failure", "session")
                }
                if (response.status != 200) {
                    throw OfficeProfileFailure(
                        response.status,
                        "session_unavailable",
                        "session"
                    )
                }
                val (accessProjection, deviceProjection) = projection(
                    response.body,
                    saved.subject,
                    saved.expiry
                )
                // The server's view of whether this is a device-key session must agree with what
                // was saved.
                if (deviceProjection != saved.deviceKey) {
                    throw OfficeProfileFailure(
                        200,
                        "invalid_session_projection",
                        "session"
                    )
                }
                synchronized(this) {
                    cancel.check()
                    // The saved expiry is checked again here because the /me call ran unlocked.
                    if (restoring !== ticket ||
                        saved.expiry <= now() ||
                        !gate.completeLogin(
                            ticket,
                            saved.subject,
                            environment
                        )
                    ) {
                        // As in the device-key branch, a refused restore hands the ticket back.
                        if (restoring === ticket) { gate.cancelLogin(ticket); restoring = null }
                        return false
                    }
                    restoring = null
                    val identity = requireNotNull(gate.current())
                    // The lease takes the access level reported by /me, and nothing is saved
                    // again.
                    lease = OfficeLease(
                        identity,
                        saved.token,
                        saved.expiry,
                        accessProjection,
                        deviceProjection
                    )
                }
                true
            }
        } catch (failure: Exception) {
            // On failure the ticket is cancelled only if this restore still owns it. The saved
            // session is cleared only for failures whose invalidatesSavedOfficeSession is set.
            synchronized(this) {
                if (restoring === ticket) {
                    gate.cancelLogin(ticket)
                    restoring = null
                    if (failure is OfficeProfileFailure && failure.invalidatesSavedOfficeSession) {
                        sessions?.clear()
                    }
                }
            }
            throw failure
        }
    }

    @Synchronized
    fun cancelRestore() {
        restoring?.let(gate::cancelLogin)
        restoring = null
    }

    // Returns the access level and whether the session is device-key. The /me expiry must equal
    // the stored one exactly. Any parse or check failure becomes an OfficeProfileFailure with
    // status 200 and invalid_session_projection.
    private fun projection(body: ByteArray, subject: String, expiry: Instant): Pair<String, Boolean> = try {
        val me = OfficeJson.parse(body) as OObject
        version(me)
        require(
            me.fields.keys == setOf(
                "schemaVersion",
                "userId",
                "enrollmentMethod",
                "authMethod",
                "sessionExpiresAt",
                "officeAccess"
            )
        )
        require(
            me.string("userId") == subject &&
                time(me, "sessionExpiresAt") == expiry
        )
        val deviceKey = me.string("authMethod") == "office_device"
        if (deviceKey) {
            // A device-key profile must be for the fixed device subject, enrolled by
            // invite_device_key and still pending_control.
            require(deviceKeySupported && subject == OFFICE_DEVICE_SUBJECT && me.string("enrollmentMethod") == "invite_device_key" && me.string("officeAccess") == "pending_control")
        } else {
            require(me.string("enrollmentMethod") == "invite_passkey" && me.string("authMethod") == "passkey")
        }
        val access = me.string("officeAccess")
        require(access in setOf("pending_control", "authorized", "suspended_recovery"))
        access to deviceKey
    } catch (_: Exception) {
        throw OfficeProfileFailure(200, "invalid_session_projection", "session")
    }

    // expected must be the current lease both before and after the unlocked /me call. If a login
    // or logout replaced it meanwhile, require throws and the new access is not applied.
    fun refresh(expected: OfficeLease, cancel: OfficeCancellation) {
        synchronized(this) {
            require(current() === expected)
            expected.checkingProjection()
        }
        val response = try {
            transport.send(
                "GET",
                "/v1/auth/office/me",
                expected.bearer(),
                null,
                cancel
            )
        } catch (_: Exception) {
            throw OfficeProfileFailure(0, "network_failure", "session")
        }
        if (response.status != 200) {
            throw OfficeProfileFailure(
                response.status,
                "session_unavailable",
                "session"
            )
        }
        val (access, deviceKey) = projection(
            response.body,
            expected.identity.subjectId,
            expected.expiresAt
        )
        // The device-key flag reported by /me must not differ from the lease's.
        require(deviceKey == expected.deviceKey)
        synchronized(this) {
            require(current() === expected)
            expected.projection(access)
        }
    }

    fun rotate(expected: OfficeLease, cancel: OfficeCancellation): OfficeRecoveryKit {
        val response = request("/v1/auth/office/recovery-codes/rotate", officeObject(), cancel, expected.bearer())
        version(response)
        // The server must return only a recovery kit and must demand a new passkey login. The kit
        // must belong to the lease's subject.
        require(response.fields.keys == setOf("schemaVersion", "recoveryKit", "requiresPasskeyLogin") && response.bool("requiresPasskeyLogin"))
        return kit(response.obj("recoveryKit"), expected.identity.subjectId)
    }

    @Synchronized
    fun cancel(ticket: PaymentLoginTicket) {
        // The lease is dropped only when the gate reports that it cancelled this ticket.
        if (gate.cancelLogin(ticket)) {
            lease = null
        }
    }

    @Synchronized
    fun reject(expected: OfficeLease) {
        // Compared by identity, so rejecting an old lease does not log out a newer one.
        if (lease === expected) {
            logout()
        }
    }

    @Synchronized
    fun logout() {
        // finally ensures the restore, gate login and lease are dropped even if clearing storage
        // throws.
        try {
            sessions?.clear()
        } finally {
            restoring = null
            gate.logout()
            lease = null
        }
    }

    private fun request(
        path: String, body: OObject, cancel: OfficeCancellation,
        bearer: String? = null
    ): OObject {
        cancel.check()
        val response = transport.send("POST", path, bearer, OfficeJson.encode(body, 1048576), cancel)
        // Every POST here expects status 201, and any other status throws IllegalArgumentException
        // with a generic message. A body that is not a JSON object fails the cast.
        require(response.status == 201) { "Office authentication unavailable" }
        return OfficeJson.parse(response.body) as OObject
    }

    // Unlike logout, close keeps the saved session, and the transport is closed outside the lock.
    override fun close() {
        synchronized(this) {
            restoring = null
            gate.logout()
            lease = null
        }
        transport.close()
    }
}
