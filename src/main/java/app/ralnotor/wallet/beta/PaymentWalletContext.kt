/*
 * Pairs a profile id with an owner address, both plain strings.
 */
package app.ralnotor.wallet.beta

data class PaymentWalletContext(
    val profileId: String,
    val ownerAddress: String,
)
