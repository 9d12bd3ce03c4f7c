/*
 * Holds either a value or an OrderPortFailure; covariance lets Failure, typed Nothing, stand for
 * any T.
 */
package app.ralnotor.wallet.beta

sealed interface OrderPortResult<out T> {
    data class Success<out T>(val value: T) : OrderPortResult<T>
    data class Failure(val reason: OrderPortFailure) : OrderPortResult<Nothing>
}
