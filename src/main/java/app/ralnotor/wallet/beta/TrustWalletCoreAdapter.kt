/*
 * Creates, restores and signs TRON wallets through Wallet Core's HDWallet, opening a short-lived
 * wallet for each call and closing it with use. Creation and restore both return the descriptor
 * built by publicTronDescriptor. Signing takes an intent from verifyTronIntent and revalidates it
 * around the signing step. Mnemonic and entropy arrays are zero-filled whenever they are not
 * handed on in a returned object.
 */
package app.ralnotor.wallet.beta

import java.security.MessageDigest
import java.util.Arrays
import wallet.core.jni.CoinType
import wallet.core.jni.HDWallet
import wallet.core.jni.PublicKey

/**
 * Adapter for Trust Wallet Core exposing TRON wallet construction and signing.
 */
internal class TrustWalletCoreAdapter : WalletCoreContract {
    /**
     * Loads the native library on construction, before any method touches a Wallet Core class.
     */
    init {
        WalletCoreNative.ensureLoaded()
    }

    override fun deriveTronDescriptor(entropy: SensitiveEntropy): PublicWalletDescriptor =
        entropy.useBytes { bytes ->
            HDWallet(bytes, BIP39_PASSPHRASE).use { wallet -> wallet.publicTronDescriptor() }
        }

    override fun createTronWallet(entropy: SensitiveEntropy): CreatedWallet =
        entropy.useBytes { bytes ->
            HDWallet(bytes, BIP39_PASSPHRASE).use { wallet ->
                val descriptor = wallet.publicTronDescriptor()
                val mnemonic = wallet.recoveryPhrase().toCharArray()
                try {
                    // Word count is spaces plus one: 32 bytes must give 24 words (23 spaces). Any
                    // other entropy length throws from mnemonicWords first.
                    check(mnemonic.count { it == ' ' } + 1 == TronWalletSpec.mnemonicWords(bytes.size)) {
                        "Wallet Core returned an unexpected recovery phrase length"
                    }
                    CreatedWallet(mnemonic = mnemonic, descriptor = descriptor)
                } catch (e: Throwable) {
                    // On success the array belongs to CreatedWallet; it is only cleared here when
                    // the check fails.
                    mnemonic.fill('\u0000')
                    throw e
                }
            }
        }

    /**
     * The caller's array is zero-filled in finally even on success, so callers must not read it
     * afterwards.
     */
    override fun restoreTronWallet(mnemonic: CharArray): RestoredWallet {
        try {
            val normalized = normalizeEnglishMnemonic(mnemonic)
            HDWallet(normalized, BIP39_PASSPHRASE, true).use { wallet ->
                val validatedEntropy = wallet.entropyBytes()
                try {
                    // Entropy length must match the word count; for example, 12 words require 16
                    // bytes. On success the array passes to SensitiveEntropy; otherwise the catch
                    // zeroes it.
                    check(
                        validatedEntropy.size ==
                            TronWalletSpec.entropyBytes(recoveryWordCount(normalized))
                    ) {
                        "Wallet Core returned an unexpected entropy length"
                    }
                    return RestoredWallet(
                        descriptor = wallet.publicTronDescriptor(),
                        entropy = SensitiveEntropy(validatedEntropy)
                    )
                } catch (e: Throwable) {
                    validatedEntropy.fill(0)
                    throw e
                }
            }
        } finally {
            mnemonic.fill('\u0000')
        }
    }

    override fun verifyTronIntent(intent: UnsignedTronIntent): VerifiedTronIntent =
        VerifiedTronIntent.verify(intent)

    override fun signTronIntent(
        intent: VerifiedTronIntent,
        entropy: SensitiveEntropy
    ): TronSignature {
        intent.revalidate()
        return entropy.useBytes { bytes ->
            HDWallet(bytes, BIP39_PASSPHRASE).use { wallet ->
                val address = wallet.address(CoinType.TRON)
                // Entropy from a different wallet fails here, before any key is derived.
                require(address == intent.ownerAddress) { "Signing wallet differs from review" }
                wallet.deriveKey(CoinType.TRON, TronWalletSpec.DERIVATION_PATH).use { key ->
                    val digest = intent.txId
                    val signature = key.signDigest(digest)
                    require(signature.size == 65)
                    key.publicKey().use { publicKey ->
                        require(publicKey.verifyDigest(signature, digest))
                        // The signature must recover to the key that produced it.
                        PublicKey.recoverDigest(signature, digest).use { recovered ->
                            require(Arrays.equals(recovered.bytes(), publicKey.bytes())) {
                                "Signature recovery failed"
                            }
                        }
                    }
                    // Rechecked so a signature is returned only for an intent that still passes
                    // validation.
                    intent.revalidate()
                    TronSignature(digest, signature, address)
                }
            }
        }
    }

    private fun HDWallet.publicTronDescriptor(): PublicWalletDescriptor {
        // address(CoinType.TRON) follows Wallet Core's own TRON path, while signing uses
        // TronWalletSpec.DERIVATION_PATH. A mismatch would give a descriptor address that differs
        // from the signing key.
        check(CoinType.TRON.derivationPath() == TronWalletSpec.DERIVATION_PATH) {
            "Wallet Core TRON derivation path differs from the RalnoTor contract"
        }
        val address = address(CoinType.TRON)
        check(CoinType.TRON.validate(address)) { "Wallet Core returned an invalid TRON address" }
        return PublicWalletDescriptor(
            chain = TronWalletSpec.CHAIN,
            address = address,
            derivationPath = TronWalletSpec.DERIVATION_PATH,
            recoveryFingerprint = recoveryFingerprint(address)
        )
    }

    /**
     * Lowercases ASCII letters, collapses whitespace and rejects any other character. For example,
     * "  Abandon\tABOUT " becomes "abandon about" with words = 2, which then fails the 12-or-24
     * check.
     */
    private fun normalizeEnglishMnemonic(input: CharArray): String {
        val output = CharArray(input.size)
        var count = 0
        var pendingSpace = false
        var words = 0
        try {
            for (character in input) {
                if (character.isWhitespace()) {
                    // Collapse runs of whitespace and drop leading/trailing whitespace.
                    if (count > 0) pendingSpace = true
                    continue
                }
                val lower = if (character in 'A'..'Z') character + ('a' - 'A') else character
                require(lower in 'a'..'z') {
                    "RalnoTor recovery currently supports the English BIP-39 word list only"
                }
                // pendingSpace is only set after a letter and only flushed before the next letter,
                // so the output never starts or ends with a space.
                if (count == 0 || pendingSpace) words++
                if (pendingSpace) output[count++] = ' '
                output[count++] = lower
                pendingSpace = false
            }
            require(words in TronWalletSpec.SUPPORTED_MNEMONIC_WORDS) {
                "RalnoTor recovery supports 12 or 24 words"
            }
            return output.concatToString(0, count)
        } finally {
            // The scratch buffer is cleared on every exit; the returned String is a separate copy.
            output.fill('\u0000')
        }
    }

    /**
     * The fingerprint is the first 6 bytes of SHA-256 as 12 hex digits. Masking with 0xff turns
     * byte -1 into "ff" rather than "ffffffff".
     */
    private fun recoveryFingerprint(address: String): String {
        val payload =
            "${TronWalletSpec.CHAIN}|${TronWalletSpec.DERIVATION_PATH}|$address".toByteArray(Charsets.US_ASCII)
        return MessageDigest.getInstance("SHA-256").digest(payload)
            .take(6)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private companion object {
        // Empty BIP-39 passphrase used for every wallet derivation.
        const val BIP39_PASSPHRASE = ""
    }
}
