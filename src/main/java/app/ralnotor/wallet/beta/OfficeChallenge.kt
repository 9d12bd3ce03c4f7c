/*
 * A pending authentication challenge with ticket, ceremony options and expiry. creation is true
 * for every flow except LOGIN, and toString hides all fields.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

internal class OfficeChallenge(
    val ticket: PaymentLoginTicket,
    val ceremony: String,
    val options: String,
    val expiresAt: Instant,
    val flow: OfficeAuthFlow = OfficeAuthFlow.LOGIN,
    val intent: OfficeAuthIntent? = null,
    val expectedSubject: String? = null,
) {
    val creation: Boolean get() = flow != OfficeAuthFlow.LOGIN

    override fun toString(): String = "OfficeChallenge(redacted)"
}
