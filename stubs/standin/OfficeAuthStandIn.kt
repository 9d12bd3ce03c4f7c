// Stand-in for the Office API: /v1/auth/office/* (passkey login, invite registration, device passkey
// enrolment, recovery, device-key login and enrolment, /me, recovery-code rotation). Passkey credentials
// are WebAuthn JSON; the stand-in checks the ceremony type, the challenge echo, the relying-party hash and
// (for sign-in) the ES256 signature with the public key registered for the credential.
package standin

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import standin.OfficeStandIn.Companion.DEVICE_SUBJECT
import standin.OfficeStandIn.Companion.b64
import standin.OfficeStandIn.Companion.sha256
import standin.OfficeStandIn.Companion.unb64

internal class OfficeAuthStandIn(private val office: OfficeStandIn) : OfficeFamily {
    private class Ceremony(
        val id: String, val flow: String, val challenge: String, val rpId: String, val expiresAt: Instant,
        val subject: String?, val invite: String? = null,
        val fingerprint: String? = null, val key: PublicKey? = null, val nonce: String? = null,
    )

    private val ceremonies = HashMap<String, Ceremony>()
    private val pendingSubjects = HashMap<String, String>()
    private val deviceKeys = HashMap<String, PublicKey>()

    override fun error(status: Int, code: String) = OfficeReply(status, mapOf("schemaVersion" to 1, "code" to code))

    override fun serve(call: OfficeCall): OfficeReply {
        val route = call.path.removePrefix("/v1/auth/office/")
        if (route == "me" && call.method == "GET") return me(call)
        require(call.method == "POST")
        val body = call.json
        val rpId = call.header("Host")?.substringBefore(':')?.takeIf { it.isNotBlank() } ?: "wallet.example"
        return created(
            when (route) {
                "passkey/login/begin" -> body.exactly().let { begin("login", rpId, null) }.let { it.first + ("publicKeyCredentialRequestOptions" to it.second) }
                "registration/begin" -> registrationBegin(body.exactly("inviteToken", "clientRequestId"), rpId, "registration")
                "device-enrollment/begin" -> registrationBegin(body.exactly("inviteToken", "clientRequestId"), rpId, "device")
                "recovery/begin" -> recoveryBegin(body.exactly("userId", "recoveryCode", "clientRequestId"), rpId)
                "passkey/login/finish" -> finish(body.exactly("ceremonyId", "credentialJson", "deviceLabel"), "login")
                "registration/finish" -> finish(body.exactly("ceremonyId", "credentialJson", "deviceLabel"), "registration")
                "device-enrollment/finish" -> finish(body.exactly("ceremonyId", "credentialJson", "deviceLabel"), "device")
                "recovery/finish" -> finish(body.exactly("attemptId", "credentialJson", "deviceLabel"), "recovery")
                "device-key/login/begin" -> deviceBegin(body.exactly("publicKey"), "login")
                "device-key/enroll/begin" -> deviceBegin(body.exactly("publicKey", "inviteToken"), "enroll")
                "device-key/login/finish" -> deviceFinish(body.exactly("ceremonyId", "signature"), "login")
                "device-key/enroll/finish" -> deviceFinish(body.exactly("ceremonyId", "signature"), "enroll")
                "recovery-codes/rotate" -> rotate(call)
                else -> throw OfficeRefusal(404, "not_found")
            },
        )
    }

    private fun created(body: Map<String, Any?>) = OfficeReply(201, mapOf("schemaVersion" to 1) + body)

    /** Opens a passkey ceremony and returns its reply fields and WebAuthn options. */
    private fun begin(flow: String, rpId: String, subject: String?, invite: String? = null): Pair<Map<String, Any?>, Map<String, Any?>> {
        val ceremony = Ceremony(OfficeStandIn.uuid(), flow, b64(OfficeStandIn.bytes(32)), rpId, office.now().plusSeconds(300), subject, invite)
        ceremonies[ceremony.id] = ceremony
        val fields = mapOf((if (flow == "recovery") "attemptId" else "ceremonyId") to ceremony.id, "expiresAt" to ceremony.expiresAt.toString())
        if (subject == null) {
            return fields to mapOf("challenge" to ceremony.challenge, "rpId" to rpId, "timeout" to 300_000, "userVerification" to "required", "allowCredentials" to emptyList<Any>())
        }
        val name = "office-${subject.take(8)}"
        return fields to mapOf(
            "challenge" to ceremony.challenge,
            "rp" to mapOf("id" to rpId, "name" to "RalnoTor Office"),
            "user" to mapOf("id" to b64(subject.toByteArray()), "name" to name, "displayName" to name),
            "pubKeyCredParams" to listOf(mapOf("type" to "public-key", "alg" to -7)),
            "timeout" to 300_000,
            "attestation" to "none",
            "authenticatorSelection" to mapOf("residentKey" to "required", "userVerification" to "required"),
            "excludeCredentials" to (office.users[subject]?.passkeys?.keys ?: emptySet()).map { mapOf("type" to "public-key", "id" to it) },
        )
    }

    private fun registrationBegin(body: Map<String, Any?>, rpId: String, flow: String): Map<String, Any?> {
        val invite = body.str("inviteToken")
        OfficeStandIn.uuidText(body.str("clientRequestId"))
        val device = flow == "device"
        if (invite !in office.invites || invite.startsWith("KCDEVICE1_") != device || invite.startsWith("KCDEVICE2_")) throw OfficeRefusal(403, "invite_invalid")
        // Repeating begin for the same invite keeps the subject the invite will create.
        val subject = if (device) DEVICE_SUBJECT else pendingSubjects.getOrPut(invite) { OfficeStandIn.uuid() }
        val (fields, options) = begin(flow, rpId, subject, invite)
        return fields + ("attemptId" to OfficeStandIn.uuid()) + ("publicKeyCredentialCreationOptions" to options) +
            (if (device) mapOf("enrollment" to "additional_passkey", "subjectId" to DEVICE_SUBJECT) else emptyMap())
    }

    private fun recoveryBegin(body: Map<String, Any?>, rpId: String): Map<String, Any?> {
        val user = office.users[body.str("userId")]
        val code = body.str("recoveryCode")
        if (user == null || code !in user.recoveryCodes) throw OfficeRefusal(403, "recovery_refused")
        val (fields, options) = begin("recovery", rpId, user.subject)
        return fields + ("publicKeyCredentialCreationOptions" to options)
    }

    private fun finish(body: Map<String, Any?>, flow: String): Map<String, Any?> {
        val ceremony = ceremonies.remove(body.str(if (flow == "recovery") "attemptId" else "ceremonyId"))
            ?.takeIf { it.flow == flow && it.expiresAt > office.now() } ?: throw OfficeRefusal(409, "ceremony_unknown")
        val credential = OfficeStandInJson.read(body.str("credentialJson")).obj()
        val response = credential.obj("response")
        val credentialId = b64(unb64(credential.str("id")))
        val clientJson = unb64(response.str("clientDataJSON"))
        val client = OfficeStandInJson.read(String(clientJson, Charsets.UTF_8)).obj()
        val create = ceremony.flow != "login"
        // Only type and challenge are checked in the client data; the origin, which a WebAuthn
        // relying party must compare with its expected origin, is never read.
        require(client.str("type") == if (create) "webauthn.create" else "webauthn.get")
        require(unb64(client.str("challenge")).contentEquals(unb64(ceremony.challenge)))
        if (!create) {
            val user = office.users.values.firstOrNull { credentialId in it.passkeys } ?: throw OfficeRefusal(403, "credential_unknown")
            val authenticatorData = unb64(response.str("authenticatorData"))
            // Only the rpId hash is compared. The user-present flag, and with userVerification
            // required the user-verified flag, both of which WebAuthn has a relying party check,
            // are not read from byte 32.
            require(authenticatorData.copyOfRange(0, 32).contentEquals(sha256(ceremony.rpId.toByteArray())))
            val verified = Signature.getInstance("SHA256withECDSA").run {
                initVerify(user.passkeys.getValue(credentialId)); update(authenticatorData); update(sha256(clientJson))
                verify(unb64(response.str("signature")))
            }
            if (!verified) throw OfficeRefusal(403, "signature_invalid")
            // Signing in after a recovery puts the account back under the office's control check.
            if (user.access == "suspended_recovery") user.access = "pending_control"
            return login(office.openSession(user.subject, false), user.access, "passkey")
        }
        val key = response.strOrNull("attestationObject")?.let { attested(unb64(it), ceremony.rpId) }
            ?: KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(response.str("publicKey"))))
        val subject = requireNotNull(ceremony.subject)
        if (ceremony.invite != null && !office.invites.remove(ceremony.invite)) throw OfficeRefusal(409, "invite_used")
        val user = office.users.getOrPut(subject) { OfficeUser(subject) }
        user.passkeys[credentialId] = key
        return when (ceremony.flow) {
            "registration" -> {
                pendingSubjects.remove(ceremony.invite)
                login(office.openSession(subject, false), user.access, "passkey") + ("recoveryKit" to kit(user))
            }
            "device" -> login(office.openSession(subject, false), user.access, "passkey")
            else -> {
                user.access = "suspended_recovery"
                // The recovery token is not a session: the user must sign in with the new passkey.
                login(OfficeSession(OfficeStandIn.token(43), subject, office.now().plus(OfficeStandIn.SESSION).truncatedTo(ChronoUnit.SECONDS), false), user.access, "recovery_code") +
                    mapOf("recoveryKit" to kit(user), "requiresPasskeyLogin" to true)
            }
        }
    }

    private fun login(session: OfficeSession, access: String, method: String) = mapOf(
        "userId" to session.subject,
        "sessionToken" to session.token,
        "sessionExpiresAt" to session.expiresAt.toString(),
        "authMethod" to method,
        "enrollmentMethod" to if (session.deviceKey) "invite_device_key" else "invite_passkey",
        "officeAccess" to access,
    )

    /** Issues a fresh recovery kit; earlier codes stop working. */
    private fun kit(user: OfficeUser): Map<String, Any?> {
        user.recoveryCodes = List(10) { OfficeStandIn.token(16).uppercase() }.distinct()
        return mapOf("userId" to user.subject, "codes" to user.recoveryCodes)
    }

    private fun deviceBegin(body: Map<String, Any?>, action: String): Map<String, Any?> {
        val der = unb64(body.str("publicKey"))
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)) as ECPublicKey
        require(key.params.curve.field.fieldSize == 256)
        val fingerprint = OfficeStandIn.hex(sha256(der))
        val invite = body.strOrNull("inviteToken")
        if (action == "login" && fingerprint !in deviceKeys) throw OfficeRefusal(403, "device_unknown")
        if (action == "enroll" && (invite == null || !invite.startsWith("KCDEVICE2_") || invite !in office.invites)) throw OfficeRefusal(403, "invite_invalid")
        val ceremony = Ceremony(
            OfficeStandIn.uuid(), action, "", "", office.now().plusSeconds(60).truncatedTo(ChronoUnit.SECONDS), DEVICE_SUBJECT,
            invite = invite, fingerprint = fingerprint, key = key, nonce = OfficeStandIn.hex(OfficeStandIn.bytes(32)),
        )
        ceremonies[ceremony.id] = ceremony
        return mapOf("ceremonyId" to ceremony.id, "subjectId" to DEVICE_SUBJECT, "fingerprint" to fingerprint, "nonce" to ceremony.nonce, "expiresAt" to ceremony.expiresAt.toString())
    }

    private fun deviceFinish(body: Map<String, Any?>, action: String): Map<String, Any?> {
        val ceremony = ceremonies.remove(body.str("ceremonyId"))?.takeIf { it.flow == action && it.expiresAt > office.now() }
            ?: throw OfficeRefusal(409, "ceremony_unknown")
        val message = listOf("ralnotor-office-device-auth-v1", action, DEVICE_SUBJECT, ceremony.fingerprint, ceremony.id, ceremony.nonce, ceremony.expiresAt.epochSecond.toString())
            .joinToString("\n").toByteArray()
        val verified = Signature.getInstance("SHA256withECDSA").run { initVerify(ceremony.key); update(message); verify(unb64(body.str("signature"))) }
        if (!verified) throw OfficeRefusal(403, "signature_invalid")
        if (action == "enroll") {
            if (!office.invites.remove(ceremony.invite)) throw OfficeRefusal(409, "invite_used")
            deviceKeys[requireNotNull(ceremony.fingerprint)] = requireNotNull(ceremony.key)
        }
        office.users.getOrPut(DEVICE_SUBJECT) { OfficeUser(DEVICE_SUBJECT) }
        return login(office.openSession(DEVICE_SUBJECT, true), "pending_control", "office_device")
    }

    private fun me(call: OfficeCall): OfficeReply {
        val session = office.session(call)
        val user = office.users.getValue(session.subject)
        // The stand-in's office confirms control of a passkey account when its session is checked.
        if (!session.deviceKey && user.access == "pending_control") user.access = "authorized"
        return OfficeReply(200, mapOf("schemaVersion" to 1) + login(session, office.access(session), if (session.deviceKey) "office_device" else "passkey") - "sessionToken")
    }

    private fun rotate(call: OfficeCall): Map<String, Any?> {
        val session = office.session(call)
        call.json.exactly()
        if (session.deviceKey) throw OfficeRefusal(403, "passkey_required")
        val user = office.users.getValue(session.subject)
        // New codes end every session of the user: the next step is a passkey sign-in.
        office.sessions.values.removeIf { it.subject == user.subject }
        return mapOf("recoveryKit" to kit(user), "requiresPasskeyLogin" to true)
    }

    /** The credential public key from a WebAuthn attestation object (CBOR) after checking its rpId hash. */
    private fun attested(attestation: ByteArray, rpId: String): PublicKey {
        val authData = (OfficeCbor(attestation).next() as Map<*, *>)["authData"] as ByteArray
        require(authData.copyOfRange(0, 32).contentEquals(sha256(rpId.toByteArray())) && authData[32].toInt() and 0x40 != 0)
        val idLength = ((authData[53].toInt() and 0xff) shl 8) or (authData[54].toInt() and 0xff)
        val cose = OfficeCbor(authData, 55 + idLength).next() as Map<*, *>
        require(cose[1L] == 2L && cose[-1L] == 1L)
        val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)
        val point = ECPoint(BigInteger(1, cose[-2L] as ByteArray), BigInteger(1, cose[-3L] as ByteArray))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
    }
}

/** Just enough CBOR to read a WebAuthn attestation object and a COSE key. */
internal class OfficeCbor(private val data: ByteArray, private var at: Int = 0) {
    fun next(): Any? {
        val head = data[at++].toInt() and 0xff
        val info = head and 31
        val count = when {
            info < 24 -> info.toLong()
            info <= 27 -> (0 until (1 shl (info - 24))).fold(0L) { value, _ -> (value shl 8) or (data[at++].toLong() and 0xff) }
            else -> throw IllegalArgumentException("CBOR")
        }
        // A subset of CBOR: tags (major type 6), floats and undefined (major type 7) and
        // indefinite lengths (info 31) all throw here, though they are valid CBOR.
        return when (head shr 5) {
            0 -> count
            1 -> -1 - count
            2 -> data.copyOfRange(at, at + count.toInt()).also { at += count.toInt() }
            3 -> String(data, at, count.toInt(), Charsets.UTF_8).also { at += count.toInt() }
            4 -> List(count.toInt()) { next() }
            5 -> LinkedHashMap<Any?, Any?>().apply { repeat(count.toInt()) { val key = next(); put(key, next()) } }
            7 -> when (info) { 20 -> false; 21 -> true; 22 -> null; else -> throw IllegalArgumentException("CBOR") }
            else -> throw IllegalArgumentException("CBOR")
        }
    }
}
