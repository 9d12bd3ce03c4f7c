/*
 * Construction checks the name through OfficeUnicode and rejects leading or trailing whitespace;
 * toString never shows the name.
 */
package app.ralnotor.wallet.beta

class OfficePaynaraRecipient(val name: String, val source: OfficePaynaraRecipientSource) {
    init {
        OfficeUnicode.recipient(name)
        require(name == name.trim())
    }
    override fun toString(): String = "OfficePaynaraRecipient(redacted)"
}
