// Stand-in for wallet.core.jni.CoinType of the native Trust Wallet Core library: only the TRON coin,
// with the members TrustWalletCoreAdapter calls.
package wallet.core.jni

enum class CoinType {
    TRON;

    /** BIP44 path of the first TRON account: purpose 44', coin 195'. */
    fun derivationPath(): String = "m/44'/195'/0'/0/0"

    /** A Base58Check string of 21 bytes starting with 0x41, checksum included. */
    fun validate(address: String): Boolean = WalletCoreCrypto.isTronAddress(address)
}
