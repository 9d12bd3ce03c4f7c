// Stand-in for wallet.core.jni.HDWallet of the native Trust Wallet Core library: a BIP39 English
// wallet (entropy <-> words with checksum, PBKDF2 seed) with BIP32/BIP44 derivation, written for the
// members TrustWalletCoreAdapter calls. The word list is the resource bip39-english.txt beside it.
package wallet.core.jni

import java.math.BigInteger
import java.text.Normalizer
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

class HDWallet private constructor(
    private val entropy: ByteArray,
    private val mnemonic: CharArray,
    passphrase: String,
) : AutoCloseable {
    private val seed: ByteArray = seed(mnemonic, passphrase)

    /** BIP39 from entropy of 16, 20, 24, 28 or 32 bytes; the caller's array is copied, never kept. */
    constructor(entropy: ByteArray, passphrase: String) :
        this(checkedCopy(entropy), words(entropy), passphrase)

    /** Restores from English words separated by single spaces; an invalid phrase throws IllegalArgumentException. */
    constructor(mnemonic: String, passphrase: String, check: Boolean) :
        this(entropyOf(mnemonic, check), mnemonic.toCharArray(), passphrase)

    fun recoveryPhrase(): String = String(mnemonic)

    fun entropyBytes(): ByteArray = entropy.copyOf()

    fun address(coin: CoinType): String =
        deriveKey(coin, coin.derivationPath()).use { key ->
            key.publicKey().use { WalletCoreCrypto.tronAddress(it.bytes()) }
        }

    /** BIP32 private derivation along a path such as m/44'/195'/0'/0/0. */
    fun deriveKey(coin: CoinType, path: String): PrivateKey {
        val levels = path.split('/')
        require(levels.first() == "m") { "Invalid derivation path" }
        val master = WalletCoreCrypto.hmacSha512("Bitcoin seed".toByteArray(Charsets.US_ASCII), seed)
        var key = master.copyOfRange(0, 32)
        var chainCode = master.copyOfRange(32, 64)
        master.fill(0)
        try {
            WalletCoreCrypto.scalar(key)
            for (level in levels.drop(1)) {
                val hardened = level.endsWith("'")
                val index = level.removeSuffix("'").toLongOrNull()
                require(index != null && index in 0 until HARDENED) { "Invalid derivation path" }
                val child = (if (hardened) index + HARDENED else index).toInt()
                val data = (if (hardened) byteArrayOf(0) + key else WalletCoreCrypto.publicKey(key, true)) +
                    byteArrayOf((child ushr 24).toByte(), (child ushr 16).toByte(), (child ushr 8).toByte(), child.toByte())
                val digest = WalletCoreCrypto.hmacSha512(chainCode, data)
                data.fill(0)
                val tweak = BigInteger(1, digest.copyOfRange(0, 32))
                val n = WalletCoreCrypto.domain.n
                val next = tweak.add(BigInteger(1, key)).mod(n)
                check(tweak < n && next.signum() != 0) { "Derived key is invalid at $level" }
                key.fill(0)
                chainCode.fill(0)
                key = WalletCoreCrypto.bytes32(next)
                chainCode = digest.copyOfRange(32, 64)
                digest.fill(0)
            }
            return PrivateKey(key.copyOf())
        } finally {
            key.fill(0)
            chainCode.fill(0)
        }
    }

    override fun close() {
        entropy.fill(0)
        mnemonic.fill('\u0000')
        seed.fill(0)
    }

    private companion object {
        const val HARDENED = 0x80000000L

        val wordList: List<String> by lazy {
            val stream = checkNotNull(HDWallet::class.java.getResourceAsStream("bip39-english.txt")) {
                "BIP39 English word list is missing"
            }
            stream.bufferedReader(Charsets.US_ASCII).use { reader -> reader.readLines().filter { it.isNotEmpty() } }
                .also { check(it.size == 2048) { "BIP39 English word list is damaged" } }
        }
        val wordIndex: Map<String, Int> by lazy { wordList.withIndex().associate { it.value to it.index } }

        fun checkedCopy(entropy: ByteArray): ByteArray {
            require(entropy.size in 16..32 && entropy.size % 4 == 0) { "Invalid entropy length" }
            return entropy.copyOf()
        }

        fun bit(data: ByteArray, index: Int): Int = (data[index / 8].toInt() ushr (7 - index % 8)) and 1

        /** Entropy followed by the first ENT/32 bits of its SHA-256, read 11 bits per word. */
        fun words(entropy: ByteArray): CharArray {
            val hash = WalletCoreCrypto.sha256(entropy)
            val bits = entropy.size * 8
            val total = bits + bits / 32
            val builder = StringBuilder()
            for (word in 0 until total / 11) {
                var index = 0
                for (offset in 0 until 11) {
                    val position = word * 11 + offset
                    index = (index shl 1) or
                        if (position < bits) bit(entropy, position) else bit(hash, position - bits)
                }
                if (word > 0) builder.append(' ')
                builder.append(wordList[index])
            }
            val chars = CharArray(builder.length).also { builder.toCharArray(it, 0, 0, builder.length) }
            builder.setLength(0)
            return chars
        }

        fun entropyOf(mnemonic: String, check: Boolean): ByteArray {
            val words = mnemonic.split(' ')
            require(words.size in setOf(12, 15, 18, 21, 24)) { "Invalid mnemonic word count" }
            val total = words.size * 11
            val bits = total * 32 / 33
            val entropy = ByteArray(bits / 8)
            var checksum = 0
            for ((wordNumber, word) in words.withIndex()) {
                val index = requireNotNull(wordIndex[word]) { "Invalid mnemonic word" }
                for (offset in 0 until 11) {
                    val position = wordNumber * 11 + offset
                    val value = (index ushr (10 - offset)) and 1
                    if (position < bits) {
                        if (value == 1) entropy[position / 8] =
                            (entropy[position / 8].toInt() or (0x80 ushr (position % 8))).toByte()
                    } else {
                        checksum = (checksum shl 1) or value
                    }
                }
            }
            if (check) {
                val hash = WalletCoreCrypto.sha256(entropy)
                var expected = 0
                for (position in 0 until total - bits) expected = (expected shl 1) or bit(hash, position)
                if (expected != checksum) {
                    entropy.fill(0)
                    throw IllegalArgumentException("Invalid mnemonic checksum")
                }
            }
            return entropy
        }

        /** PBKDF2-HMAC-SHA512(words, "mnemonic" + passphrase, 2048 rounds, 64 bytes). */
        fun seed(mnemonic: CharArray, passphrase: String): ByteArray {
            val password = ByteArray(mnemonic.size) { mnemonic[it].code.toByte() }
            val salt = ("mnemonic" + Normalizer.normalize(passphrase, Normalizer.Form.NFKD)).toByteArray(Charsets.UTF_8)
            try {
                val generator = PKCS5S2ParametersGenerator(SHA512Digest())
                generator.init(password, salt, 2048)
                return (generator.generateDerivedParameters(512) as KeyParameter).key
            } finally {
                password.fill(0)
            }
        }
    }
}
