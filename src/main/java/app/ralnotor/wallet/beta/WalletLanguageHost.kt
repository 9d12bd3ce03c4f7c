/*
 * Lets a host report the wallet language and change it by tag.
 */
package app.ralnotor.wallet.beta

interface WalletLanguageHost {
    val walletLanguage: String
    val languageNotice: WalletText?
    val languageChangeAllowed: Boolean
    fun selectWalletLanguage(tag: String)
}
