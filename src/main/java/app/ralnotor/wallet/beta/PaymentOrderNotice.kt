/*
 * Enumerates twelve payment-order notice values, with NONE as the first constant.
 */
package app.ralnotor.wallet.beta

enum class PaymentOrderNotice {
    NONE,
    SESSION_CHANGED,
    INVALID_ORDER,
    STALE_RESPONSE,
    STORE_UNCERTAIN,
    NETWORK_UNKNOWN,
    SIGNING_UNKNOWN,
    RECONCILE_REQUIRED,
    EXPIRED,
    CANCELED,
    INVALID_PREVIEW,
    CONFLICT,
}
