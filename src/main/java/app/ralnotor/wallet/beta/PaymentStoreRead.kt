/*
 * Three read outcomes: only Found carries a record; Missing and Unavailable carry none.
 */
package app.ralnotor.wallet.beta

sealed interface PaymentStoreRead {
    data object Missing : PaymentStoreRead
    data class Found(val record: PaymentOrderRecord) : PaymentStoreRead
    data object Unavailable : PaymentStoreRead
}
