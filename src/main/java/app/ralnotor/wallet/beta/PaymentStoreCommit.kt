/*
 * Three commit outcomes: Durable carries the stored record; Conflict and Indeterminate carry
 * nothing.
 */
package app.ralnotor.wallet.beta

sealed interface PaymentStoreCommit {
    data class Durable(val record: PaymentOrderRecord) : PaymentStoreCommit
    data object Conflict : PaymentStoreCommit
    data object Indeterminate : PaymentStoreCommit
}
