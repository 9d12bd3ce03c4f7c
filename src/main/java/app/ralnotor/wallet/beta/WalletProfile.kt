/*
 * One stored wallet profile. Notification sync skips profiles whose address is null.
 */
package app.ralnotor.wallet.beta

internal data class WalletProfile(
    val id: String,
    val name: String,
    val address: String? = null,
    val protected: Boolean = false,
    val backupVerified: Boolean = false
)
