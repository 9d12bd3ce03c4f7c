/*
 * Groups a payer's subject, binding reference and revision, and an optional owner address.
 */
package app.ralnotor.wallet.beta

data class OrderPayer(
    val subjectId: String,
    val customerBindingRef: String,
    val bindingRevision: String,
    val ownerAddress: String?,
)
