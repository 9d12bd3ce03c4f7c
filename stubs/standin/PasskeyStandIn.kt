// Stand-in for the device's passkey provider under Robolectric, which has no credential service: androidx.credentials'
// CredentialManager asks CredentialProviderFactory for the best provider, and this shadow answers with a software
// authenticator. It creates P-256 keys (ES256, attestation format "none", rpId from the request), keeps them per
// relying party, and signs sign-in requests with them, answering with WebAuthn JSON as a device's provider does.
package standin

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.credentials.CredentialProviderFactory")
class PasskeyStandIn {
    /**
     * Unlike the library's factory, which picks the platform provider on Android 14 and up or the
     * Play services provider below it and gives null when neither is present, this shadow always
     * returns the in-memory authenticator and ignores shouldFallbackToPreU.
     */
    @Implementation
    fun getBestAvailableProvider(shouldFallbackToPreU: Boolean): CredentialProvider = authenticator

    companion object {
        private class Passkey(val id: ByteArray, val rpId: String, val userHandle: String, val keys: KeyPair, var signCount: Int)

        private val passkeys = ArrayList<Passkey>()
        private val random = SecureRandom()

        /** The device loses every passkey it holds (another phone, or a reset). */
        fun reset() = synchronized(passkeys) { passkeys.clear() }

        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun unb64(text: String) = Base64.getUrlDecoder().decode(text.trimEnd('='))
        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

        // An app's origin is the hash of its signing certificate; Robolectric's package has none, so its name stands in.
        private fun clientData(type: String, challenge: String, context: Context) = JSONObject()
            .put("type", type)
            .put("challenge", challenge)
            .put("origin", "android:apk-key-hash:" + b64(sha256(context.packageName.toByteArray())))
            .toString().toByteArray()

        /** rpIdHash, flags (user present and verified, plus attested data on creation), signature counter. */
        private fun authenticatorData(rpId: String, flags: Int, count: Int, attested: ByteArray = ByteArray(0)) =
            sha256(rpId.toByteArray()) + byteArrayOf(flags.toByte()) +
                byteArrayOf((count ushr 24).toByte(), (count ushr 16).toByte(), (count ushr 8).toByte(), count.toByte()) + attested

        private fun credentialJson(passkey: Passkey, response: JSONObject) = JSONObject()
            .put("id", b64(passkey.id))
            .put("rawId", b64(passkey.id))
            .put("type", "public-key")
            .put("authenticatorAttachment", "platform")
            .put("response", response)
            .put("clientExtensionResults", JSONObject())
            .toString()

        private fun create(context: Context, requestJson: String): String {
            val options = JSONObject(requestJson)
            val rpId = options.getJSONObject("rp").getString("id")
            // A request that offers no ES256 (-7) fails here. The mapping in onCreateCredential
            // then reports it as CreateCredentialUnsupportedException with the message "ES256",
            // where a WebAuthn authenticator would answer NotSupportedError.
            require((0 until options.getJSONArray("pubKeyCredParams").length()).any {
                options.getJSONArray("pubKeyCredParams").getJSONObject(it).getInt("alg") == -7
            }) { "ES256" }
            val excluded = options.optJSONArray("excludeCredentials") ?: JSONArray()
            synchronized(passkeys) {
                for (i in 0 until excluded.length()) {
                    val id = unb64(excluded.getJSONObject(i).getString("id"))
                    if (passkeys.any { it.rpId == rpId && it.id.contentEquals(id) }) throw CreatePublicKeyCredentialDomException(InvalidStateError())
                }
            }
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()
            val passkey = Passkey(ByteArray(32).also(random::nextBytes), rpId, options.getJSONObject("user").getString("id"), keys, 0)
            val point = (keys.public as ECPublicKey).w
            val coseKey = Cbor().map(5).int(1).int(2).int(3).int(-7).int(-1).int(1)
                .int(-2).bytes(unsigned32(point.affineX.toByteArray())).int(-3).bytes(unsigned32(point.affineY.toByteArray())).done()
            val attested = ByteArray(16) + byteArrayOf((passkey.id.size ushr 8).toByte(), passkey.id.size.toByte()) + passkey.id + coseKey
            val authData = authenticatorData(rpId, 0x45, 0, attested)
            val attestation = Cbor().map(3).text("fmt").text("none").text("attStmt").map(0).text("authData").bytes(authData).done()
            synchronized(passkeys) { passkeys += passkey }
            return credentialJson(passkey, JSONObject()
                .put("clientDataJSON", b64(clientData("webauthn.create", options.getString("challenge"), context)))
                .put("attestationObject", b64(attestation))
                .put("authenticatorData", b64(authData))
                .put("publicKey", b64(keys.public.encoded))
                .put("publicKeyAlgorithm", -7)
                .put("transports", JSONArray().put("internal")))
        }

        private fun get(context: Context, requestJson: String): String {
            val options = JSONObject(requestJson)
            val rpId = options.getString("rpId")
            val allowed = options.optJSONArray("allowCredentials") ?: JSONArray()
            val allowedIds = (0 until allowed.length()).map { unb64(allowed.getJSONObject(it).getString("id")) }
            // With no allow list the person picks among the passkeys for this site: the newest one here.
            val passkey = synchronized(passkeys) {
                passkeys.lastOrNull { it.rpId == rpId && (allowedIds.isEmpty() || allowedIds.any(it.id::contentEquals)) }
                    ?.also { it.signCount++ }
            } ?: throw NoCredentialException()
            val client = clientData("webauthn.get", options.getString("challenge"), context)
            val authData = authenticatorData(rpId, 0x05, passkey.signCount)
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(passkey.keys.private); update(authData); update(sha256(client)); sign()
            }
            return credentialJson(passkey, JSONObject()
                .put("clientDataJSON", b64(client))
                .put("authenticatorData", b64(authData))
                .put("signature", b64(signature))
                .put("userHandle", passkey.userHandle))
        }

        private fun unsigned32(value: ByteArray): ByteArray = value.takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

        private val authenticator = object : CredentialProvider {
            // Reports the provider as available on every SDK level, with or without any installed
            // credential service.
            override fun isAvailableOnDevice() = true

            override fun onCreateCredential(
                context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
            ) {
                val answer: Result<CreateCredentialResponse> = runCatching {
                    if (request !is CreatePublicKeyCredentialRequest) throw CreateCredentialUnsupportedException()
                    if (cancellationSignal?.isCanceled == true) throw CreateCredentialCancellationException()
                    CreatePublicKeyCredentialResponse(create(context, request.requestJson))
                }
                executor.execute {
                    answer.fold(callback::onResult) {
                        callback.onError(it as? CreateCredentialException ?: CreateCredentialUnsupportedException(it.message))
                    }
                }
            }

            override fun onGetCredential(
                context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
            ) {
                val answer: Result<GetCredentialResponse> = runCatching {
                    if (cancellationSignal?.isCanceled == true) throw GetCredentialCancellationException()
                    val option = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
                        ?: throw NoCredentialException()
                    GetCredentialResponse(PublicKeyCredential(get(context, option.requestJson)))
                }
                executor.execute {
                    answer.fold(callback::onResult) { callback.onError(it as? GetCredentialException ?: NoCredentialException(it.message)) }
                }
            }

            override fun onClearCredential(
                request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                callback: CredentialManagerCallback<Void?, ClearCredentialException>,
            ) {
                executor.execute { callback.onResult(null) }
            }
        }
    }

    /** Just enough CBOR (definite lengths) for an attestation object and a COSE key. */
    private class Cbor {
        private val out = ByteArrayOutputStream()

        private fun head(major: Int, value: Long): Cbor {
            val type = major shl 5
            when {
                value < 24 -> out.write(type or value.toInt())
                value < 0x100 -> { out.write(type or 24); out.write(value.toInt()) }
                else -> { out.write(type or 25); out.write((value ushr 8).toInt() and 0xff); out.write(value.toInt() and 0xff) }
            }
            return this
        }

        fun int(value: Int) = if (value >= 0) head(0, value.toLong()) else head(1, (-1 - value).toLong())
        fun bytes(value: ByteArray) = head(2, value.size.toLong()).also { out.write(value) }
        fun text(value: String) = value.toByteArray().let { head(3, it.size.toLong()).also { _ -> out.write(it) } }
        fun map(entries: Int) = head(5, entries.toLong())
        fun done(): ByteArray = out.toByteArray()
    }
}
