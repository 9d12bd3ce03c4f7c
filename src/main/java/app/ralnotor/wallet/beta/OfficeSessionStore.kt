/*
 * Storage contract for one OfficeSavedSession; load may return null.
 */
package app.ralnotor.wallet.beta

interface OfficeSessionStore {
    fun load(): OfficeSavedSession?
    fun save(value: OfficeSavedSession)
    fun clear()
}
