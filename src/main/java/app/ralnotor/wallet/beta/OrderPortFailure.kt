/*
 * Names the reasons a port call can fail, carried by OrderPortResult.Failure.
 */
package app.ralnotor.wallet.beta

enum class OrderPortFailure { UNAVAILABLE, UNAUTHORIZED, NOT_FOUND, UNKNOWN }
