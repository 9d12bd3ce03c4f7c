/*
 * Four constants carrying no data; their ordinals follow declaration order.
 */
package app.ralnotor.wallet.beta

internal enum class OfficeNextOrderBlock {
    READY,
    READ_REQUIRED,
    UNSETTLED,
    HISTORY_FULL
}
