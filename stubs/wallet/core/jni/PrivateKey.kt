// Stand-in for the private key type of the native Trust Wallet Core library (what
// HDWallet.deriveKey returns): secp256k1 signing of a 32-byte digest, deterministic (RFC 6979), low-S,
// as r ‖ s ‖ recovery id. The curve arithmetic is BouncyCastle's.
package wallet.core.jni

import java.math.BigInteger
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator

class PrivateKey internal constructor(private val data: ByteArray) : AutoCloseable {

    /** Signs the digest as given (no further hashing); 65 bytes: r(32) ‖ s(32) ‖ v, v in 0..3. */
    fun signDigest(digest: ByteArray): ByteArray {
        val domain = WalletCoreCrypto.domain
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(WalletCoreCrypto.scalar(data), domain))
        val (r, signedS) = signer.generateSignature(digest).let { it[0] to it[1] }
        val s: BigInteger = if (signedS > domain.n.shiftRight(1)) domain.n.subtract(signedS) else signedS
        val rs = WalletCoreCrypto.bytes32(r) + WalletCoreCrypto.bytes32(s)
        val publicKey = WalletCoreCrypto.publicKey(data, false)
        val recoveryId = (0..3).first { id ->
            PublicKey.recover(r, s, id, digest)?.contentEquals(publicKey) == true
        }
        return rs + recoveryId.toByte()
    }

    /** The uncompressed public key, 04 ‖ X ‖ Y. */
    fun publicKey(): PublicKey = PublicKey(WalletCoreCrypto.publicKey(data, false))

    override fun close() {
        data.fill(0)
    }
}
