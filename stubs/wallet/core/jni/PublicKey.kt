// Stand-in for wallet.core.jni.PublicKey of the native Trust Wallet Core library: an uncompressed
// secp256k1 key (04 ‖ X ‖ Y) with ECDSA verification and public-key recovery from r ‖ s ‖ v
// (SEC 1, 4.1.6). The curve arithmetic is BouncyCastle's.
package wallet.core.jni

import java.math.BigInteger
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.math.ec.ECAlgorithms

class PublicKey internal constructor(private val data: ByteArray) : AutoCloseable {

    fun bytes(): ByteArray = data.copyOf()

    /** Checks r and s of a 64- or 65-byte signature over the digest as given. */
    fun verifyDigest(signature: ByteArray, digest: ByteArray): Boolean {
        if (signature.size != 64 && signature.size != 65) return false
        val signer = ECDSASigner()
        val point = try {
            WalletCoreCrypto.domain.curve.decodePoint(data)
        } catch (_: IllegalArgumentException) {
            return false
        }
        signer.init(false, ECPublicKeyParameters(point, WalletCoreCrypto.domain))
        return signer.verifySignature(
            digest,
            BigInteger(1, signature.copyOfRange(0, 32)),
            BigInteger(1, signature.copyOfRange(32, 64)),
        )
    }

    /** A public key holds no secret. */
    override fun close() = Unit

    companion object {
        /** The key that made the 65-byte signature r ‖ s ‖ v (v 0..3, or 27..30); throws if none. */
        fun recoverDigest(signature: ByteArray, digest: ByteArray): PublicKey {
            require(signature.size == 65) { "Recoverable signature must be 65 bytes" }
            val v = signature[64].toInt() and 0xff
            val recoveryId = if (v >= 27) v - 27 else v
            require(recoveryId in 0..3) { "Invalid recovery id" }
            val key = recover(
                BigInteger(1, signature.copyOfRange(0, 32)),
                BigInteger(1, signature.copyOfRange(32, 64)),
                recoveryId,
                digest,
            )
            return PublicKey(requireNotNull(key) { "Signature does not recover to a key" })
        }

        /** Q = r⁻¹(sR − eG), where R has x = r + (id / 2)·n and the parity of id; null if none. */
        internal fun recover(r: BigInteger, s: BigInteger, recoveryId: Int, digest: ByteArray): ByteArray? {
            val domain = WalletCoreCrypto.domain
            val n = domain.n
            if (r.signum() <= 0 || r >= n || s.signum() <= 0 || s >= n) return null
            val x = r.add(n.multiply(BigInteger.valueOf((recoveryId / 2).toLong())))
            if (x >= domain.curve.field.characteristic) return null
            val point = try {
                domain.curve.decodePoint(byteArrayOf((2 + (recoveryId and 1)).toByte()) + WalletCoreCrypto.bytes32(x))
            } catch (_: IllegalArgumentException) {
                return null
            }
            val e = BigInteger(1, digest)
            val rInverse = r.modInverse(n)
            val q = ECAlgorithms.sumOfTwoMultiplies(
                domain.g, e.negate().mod(n).multiply(rInverse).mod(n),
                point, s.multiply(rInverse).mod(n),
            ).normalize()
            return if (q.isInfinity) null else q.getEncoded(false)
        }
    }
}
