/*
 * Holds a user's residence, address and occupation details, checks them against length and format
 * limits, and builds the office update request. validFor checks only the fields in the required
 * set, but always checks the optional addressLine2. request accepts only fully valid details.
 * toString keeps the values out of logs.
 */
package app.ralnotor.wallet.beta

import java.util.Locale

internal class QrProfileDetails(
    val residenceCountry: String,
    val addressLine1: String,
    val addressLine2: String,
    val city: String,
    val postalCode: String,
    val occupation: String,
) {
    fun validFor(required: Set<QrProfileField>): Boolean {
        // Trimmed, control-free text whose Unicode scalar count lies within min..max.
        fun validText(value: String, min: Int, max: Int) = runCatching {
            // If scalarCount throws, runCatching marks the field invalid instead of passing the
            // exception on.
            val count = OfficeUnicode.scalarCount(value)
            // For example, " Paris" fails because trimming changes it, and a tab or newline fails
            // the control check.
            count in min..max && value.trim() == value && value.none(Char::isISOControl)
        }.getOrDefault(false)
        // The country must match a two-letter code from Locale.getISOCountries exactly, such as
        // "FR"; "fr" fails.
        return (QrProfileField.RESIDENCE_COUNTRY !in required || residenceCountry in Locale.getISOCountries()) &&
            (QrProfileField.ADDRESS !in required || validText(addressLine1, 1, 200)) && validText(addressLine2, 0, 200) &&
            (QrProfileField.CITY !in required || validText(city, 1, 100)) &&
            (QrProfileField.POSTAL_CODE !in required || validText(postalCode, 1, 32)) &&
            (QrProfileField.OCCUPATION !in required || validText(occupation, 1, 128))
    }

    fun request(account: OObject, revision: String): OObject {
        // Every field is required here, so callers should check validFor first to avoid an
        // IllegalArgumentException.
        require(validFor(QrProfileField.entries.toSet()))
        // organizationId and accountId are taken from the account object as they are; revision
        // becomes expectedRevision.
        return officeObject(
            "organizationId" to account["organizationId"],
            "accountId" to account["accountId"],
            "expectedRevision" to OString(revision),
            "residenceCountry" to OString(residenceCountry),
            "addressLine1" to OString(addressLine1),
            "addressLine2" to OString(addressLine2),
            "city" to OString(city),
            "postalCode" to OString(postalCode),
            "occupation" to OString(occupation),
        )
    }

    override fun toString() = "QrProfileDetails(redacted)"
}
