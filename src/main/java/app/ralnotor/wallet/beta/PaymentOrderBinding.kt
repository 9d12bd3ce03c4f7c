/*
 * Ties order access to a subject, with an optional wallet profile and owner address, and derives a
 * store key.
 */
package app.ralnotor.wallet.beta

data class PaymentOrderBinding(
    val access: PaymentOrderAccess,
    val subjectId: String,
    val walletProfileId: String?,
    val ownerAddress: String?,
) {
    /**
     * The key leaves out accountRef, selectedAsset, walletProfileId and ownerAddress, so bindings
     * that differ only in those share a key.
     */
    fun storageKey(): PaymentOrderStoreKey = PaymentOrderStoreKey(
        subjectId = subjectId,
        orderId = access.orderId,
        providerId = access.providerId,
        environment = access.environment
    )
}
