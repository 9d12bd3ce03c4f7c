/*
 * Pairs the selected profile id with the list of known profiles.
 */
package app.ralnotor.wallet.beta

internal data class WalletProfileIndex(
    val selected: String,
    val profiles: List<WalletProfile>
)
