/*
 * Stores one THB payment flow per sandbox lease in SharedPreferences, using keys derived from the
 * lease's subject. Each flow has an active request id, a chosen currency, an optional recipient
 * per id, a confirmation marker and a set of archived attempts. A flow starts with saveFirst and
 * ends with leaveSubmittedAttempt or clear. Most writes are committed inside check, so a failed
 * write throws.
 */
package app.ralnotor.wallet.beta

import android.content.SharedPreferences

internal class OfficePaynaraTHBJournal(private val prefs: SharedPreferences) {

    private fun key(lease: OfficeLease): String {
        // A lease outside the sandbox environment throws here, so every public method that builds
        // a key rejects it.
        require(lease.identity.environment == "sandbox")
        return "thb:${OfficePaynaraTHBProtocol.requestId(lease.identity.subjectId)}"
    }

    fun currency(lease: OfficeLease): OfficePaynaraCurrency =
        prefs.getString("${key(lease)}:currency", null)?.let { OfficePaynaraCurrency.valueOf(it) }
            ?: OfficePaynaraCurrency.THB

    fun selectCurrency(lease: OfficeLease, currency: OfficePaynaraCurrency) {
        // Written asynchronously with apply, unlike the committed writes below.
        // leaveSubmittedAttempt later archives this value.
        prefs.edit().putString("${key(lease)}:currency", currency.name).apply()
    }

    fun current(lease: OfficeLease): String? =
        prefs.getString(key(lease), null)?.let(OfficePaynaraTHBProtocol::requestId)

    fun saveFirst(lease: OfficeLease, id: String, qrMerchant: String? = null) {
        // A new flow needs no active id and an id that has never been archived, so an archived id
        // cannot start a new flow.
        require(current(lease) == null && savedAttempts(lease).none { it.requestId == id })
        check(
            prefs.edit()
                .putString(key(lease), OfficePaynaraTHBProtocol.requestId(id))
                .apply { qrMerchant?.let { val recipient = OfficePaynaraRecipient(it, OfficePaynaraRecipientSource.QR); putString(recipientKey(lease, id), "${recipient.source.name}:${recipient.name}") } }
                .commit(),
        )
    }

    private fun recipientKey(lease: OfficeLease, id: String): String = "${key(lease)}:recipient:${OfficePaynaraTHBProtocol.requestId(id)}"

    fun recipient(lease: OfficeLease, id: String): OfficePaynaraRecipient? =
        prefs.getString(recipientKey(lease, id), null)?.let {
            // Splitting at the first colon lets the name contain colons. For example,
            // "PAYNARA:A:B" gives source PAYNARA and name "A:B".
            val separator = it.indexOf(':')
            require(separator > 0)
            OfficePaynaraRecipient(it.substring(separator + 1), OfficePaynaraRecipientSource.valueOf(it.substring(0, separator)))
        }

    fun rememberProviderRecipient(lease: OfficeLease, id: String, recipient: OfficePaynaraRecipient) {
        require(current(lease) == id && recipient.source == OfficePaynaraRecipientSource.PAYNARA)
        val current = recipient(lease, id)
        // An identical write is skipped. A different stored recipient, including a QR one, is
        // overwritten.
        if (current != null && current.source == recipient.source && current.name == recipient.name) return
        check(prefs.edit().putString(recipientKey(lease, id), "${recipient.source.name}:${recipient.name}").commit())
    }

    private fun confirmationKey(lease: OfficeLease): String = "${key(lease)}:confirmation"

    fun confirmationStarted(lease: OfficeLease, id: String): Boolean =
        prefs.getString(confirmationKey(lease), null)?.let(OfficePaynaraTHBProtocol::requestId) == id

    fun reserveConfirmation(lease: OfficeLease, id: String, providerRecipient: OfficePaynaraRecipient? = null) {
        // Confirmation is reserved once per active id, and a second call throws. The marker and
        // any provider recipient are committed together.
        require(current(lease) == id && !confirmationStarted(lease, id))
        val editor = prefs.edit().putString(confirmationKey(lease), OfficePaynaraTHBProtocol.requestId(id))
        providerRecipient?.let {
            require(it.source == OfficePaynaraRecipientSource.PAYNARA)
            editor.putString(recipientKey(lease, id), "${it.source.name}:${it.name}")
        }
        check(editor.commit())
    }

    private fun savedKey(lease: OfficeLease): String = "${key(lease)}:saved"

    fun savedAttempts(lease: OfficeLease): List<OfficePaynaraSavedAttempt> {
        val entries = prefs.getStringSet(savedKey(lease), emptySet()).orEmpty()
        val attempts = entries.map { value ->
            value.split(':', limit = 2).also { require(it.size == 2) }.let { OfficePaynaraSavedAttempt(OfficePaynaraTHBProtocol.requestId(it[0]), OfficePaynaraCurrency.valueOf(it[1])) }
        }
        // The set holds whole "id:CURRENCY" strings, so one id under two currencies could coexist
        // there. This check rejects that.
        require(attempts.map { it.requestId }.distinct().size == attempts.size)
        return attempts
    }

    fun leaveSubmittedAttempt(lease: OfficeLease, id: String) {
        require(current(lease) == id)
        val existing = savedAttempts(lease)
        val attempt = OfficePaynaraSavedAttempt(id, currency(lease))
        // Archiving the same id with the same currency again is allowed, and the set keeps one
        // entry.
        require(existing.none { it.requestId == id && it != attempt })
        val next = (existing + attempt).map { "${it.requestId}:${it.currency.name}" }.toSet()
        check(prefs.edit().putStringSet(savedKey(lease), next).commit())
        // Archiving before clear makes clear keep this id's recipient, because savedAttempts now
        // lists the id.
        clear(lease, id)
    }

    fun clear(lease: OfficeLease, id: String) {
        require(current(lease) == id)
        check(
            prefs.edit()
                .remove(key(lease))
                .remove(confirmationKey(lease))
                .apply { if (!confirmationStarted(lease, id) && savedAttempts(lease).none { it.requestId == id }) remove(recipientKey(lease, id)) }
                .commit()
        )
    }
}
