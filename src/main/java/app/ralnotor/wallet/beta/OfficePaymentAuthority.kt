/*
 * Decides whether a lease may pay an order or prepare a choice at a given instant; DENY refuses
 * both.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

internal fun interface OfficePaymentAuthority {
    fun permits(lease: OfficeLease, order: OObject, at: Instant): Boolean

    fun canPrepare(lease: OfficeLease, choice: OObject, at: Instant): Boolean = false

    companion object {
        val DENY = OfficePaymentAuthority { _, _, _ -> false }
    }
}
