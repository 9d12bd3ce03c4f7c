/*
 * Customer-transfer policy; construction fails unless the network equals TronWalletSpec.CHAIN.
 */
package app.ralnotor.wallet.beta

data class OrderCustomerTransferPolicy(
    val network: String,
    val officialUsdtContract: String
) {
    init {
        require(network == TronWalletSpec.CHAIN)
        // The result is discarded, so only an exception thrown here has any effect.
        canonicalOrderAddress(officialUsdtContract)
    }
}
