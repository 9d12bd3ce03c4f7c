/*
 * Identifies an order by provider, account and environment, with an optional selected asset.
 */
package app.ralnotor.wallet.beta

data class PaymentOrderAccess(
    val orderId: String,
    val providerId: String,
    val accountRef: String,
    val environment: String,
    val selectedAsset: String?,
)
