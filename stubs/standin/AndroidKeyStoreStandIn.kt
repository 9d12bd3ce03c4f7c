// Stand-in for a device's "AndroidKeyStore" JCA provider, which Robolectric and a plain JVM lack: a
// process-wide in-memory alias map, AES keys from KeyGenParameterSpec (KeyGenerator) and EC key pairs
// with a self-signed certificate (KeyPairGenerator). Keys are ordinary software keys usable with the
// default providers' Cipher and Signature. It enforces nothing: no user authentication, biometric
// invalidation, StrongBox or purposes.
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private class Entry(val key: Key, val certificate: Certificate?, val created: Date)

    private val entries = ConcurrentHashMap<String, Entry>()

    /** Adds the provider after the default ones; calling it again changes nothing. */
    @Synchronized
    fun install() {
        val existing = Security.getProvider(NAME)
        if (existing is StandInProvider) return
        // One left by another class loader (e.g. an earlier Robolectric sandbox) is replaced.
        if (existing != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            putService(StandInService(this, "KeyStore", NAME) { AliasStore() })
            putService(StandInService(this, "KeyGenerator", "AES") { AesKeyGenerator() })
            putService(StandInService(this, "KeyPairGenerator", "EC") { EcKeyPairGenerator() })
        }
    }

    private class StandInService(provider: Provider, type: String, algorithm: String, val create: () -> Any) :
        Provider.Service(provider, type, algorithm, "standin.AndroidKeyStoreStandIn", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class AliasStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull(), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        /**
         * Throws, whereas the real AndroidKeyStore accepts a trusted certificate entry and then
         * reports it through isCertificateEntry; here no certificate-only entry can exist, so
         * engineIsCertificateEntry is always false.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "AndroidKeyStore loads with null" }
        }
    }

    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("Needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("Needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("Needs a KeyGenParameterSpec")
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized" }
            // The device's default AES size is 128 bits.
            val bits = if (spec.keySize > 0) spec.keySize else 128
            require(bits in setOf(128, 192, 256)) { "Unsupported AES key size $bits" }
            val material = ByteArray(bits / 8).also { random.nextBytes(it) }
            // This key's getEncoded returns the raw AES bytes, unlike an AndroidKeyStore key,
            // which returns null. Because SecretKeySpec keeps its own copy, clearing material
            // below leaves the returned key intact.
            val key = SecretKeySpec(material, "AES")
            material.fill(0)
            entries[spec.keystoreAlias] = Entry(key, null, Date())
            return key
        }
    }

    private class EcKeyPairGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("Needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("Needs a KeyGenParameterSpec")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            // The device's default EC curve is P-256.
            val curve = spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
            entries[spec.keystoreAlias] = Entry(pair.private, selfSigned(pair), Date())
            return pair
        }
    }

    /** A minimal X.509 certificate for the pair, signed by its own private key. */
    private fun selfSigned(pair: KeyPair): Certificate {
        val name = X500Name("CN=AndroidKeyStore stand-in")
        val now = System.currentTimeMillis()
        val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val tbs = V1TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger.ONE))
            setIssuer(name)
            setSubject(name)
            setStartDate(Time(Date(now - 60_000)))
            setEndDate(Time(Date(now + 30L * 365 * 24 * 3600 * 1000)))
            setSignature(algorithm)
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(pair.private)
            update(tbs.encoded)
            sign()
        }
        val certificate = DERSequence(ASN1EncodableVector().apply {
            add(tbs)
            add(algorithm)
            add(DERBitString(signature))
        })
        return CertificateFactory.getInstance("X.509").generateCertificate(certificate.encoded.inputStream())
    }
}
