/*
 * Only code in the same module can build this ticket or read its fields.
 */
package app.ralnotor.wallet.beta

class PaymentLoginTicket internal constructor(
    internal val generation: Long,
    internal val expectedSubjectId: String?,
    internal val environment: String,
    internal val wallet: PaymentWalletContext?,
)
