/*
 * Exposes the profile list, the selected id, a busy flag and a notice, plus actions that add,
 * select, rename or remove wallets.
 */
package app.ralnotor.wallet.beta

internal interface WalletProfileHost {
    val walletProfiles: List<WalletProfile>
    val walletProfileId: String
    val profileActionBusy: Boolean
    val profileNotice: WalletText?

    fun addWallet(name: String, restore: Boolean)
    fun selectWallet(id: String)
    fun renameWallet(name: String)
    fun removeWallet()
}
