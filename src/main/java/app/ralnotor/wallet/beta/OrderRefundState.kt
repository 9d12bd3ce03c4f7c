/*
 * Enumerates seven refund states, from REQUESTED through MANUAL_REVIEW and UNKNOWN.
 */
package app.ralnotor.wallet.beta

enum class OrderRefundState { REQUESTED, SUBMITTED, PENDING, SUCCEEDED, FAILED, MANUAL_REVIEW, UNKNOWN }
