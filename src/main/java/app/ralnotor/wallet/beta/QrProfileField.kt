/*
 * Profile fields that can be required, validated or reported missing.
 */
package app.ralnotor.wallet.beta

internal enum class QrProfileField {
    RESIDENCE_COUNTRY, ADDRESS, CITY, POSTAL_CODE, OCCUPATION
}
