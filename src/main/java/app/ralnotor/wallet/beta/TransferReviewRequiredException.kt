/*
 * An unchecked exception with no message, marking a transfer that still needs review.
 */
package app.ralnotor.wallet.beta

class TransferReviewRequiredException : IllegalStateException()
