/*
 * Order record storage: read by key, write through compare-and-set against an expected version.
 */
package app.ralnotor.wallet.beta

interface PaymentOrderStorePort {
    fun read(key: PaymentOrderStoreKey): PaymentStoreRead
    fun compareAndSet(
        key: PaymentOrderStoreKey,
        expectedVersion: Long?,
        next: PaymentOrderRecord,
    ): PaymentStoreCommit
}
