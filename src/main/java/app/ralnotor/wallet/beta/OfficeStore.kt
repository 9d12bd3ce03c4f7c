/*
 * Defines the persistence contract for local requests and, optionally, authentication intents,
 * account selection, registrations, verification attempts and accept intents. Implementers must
 * supply insert, replace, read and list; every other member has a default that reads as absent
 * (null or false) or throws IllegalStateException on writes, so a store lacking durable support
 * fails on writes instead of dropping data. The three-argument insertAccept runs
 * OfficeAcceptPersistence.validate first and writes through the two-argument overload only if that
 * returns normally.
 */
package app.ralnotor.wallet.beta

import java.io.Closeable

/** Durable authentication, registration, and verification store. */
internal interface OfficeStore : Closeable {
    /**
     * Both capability flags default to false, matching the defaults below that throw on writes.
     */
    val supportsDidit: Boolean get() = false
    val supportsAccept: Boolean get() = false
    fun insertAuthIntent(value: OfficeAuthIntent): Unit =
        throw IllegalStateException("Durable authentication store unavailable")
    fun authIntent(flow: String, bindingHash: String): OfficeAuthIntent? = null
    /**
     * The claim defaults return false, so a store without this support never grants a claim.
     */
    fun claimAuthFinish(value: OfficeAuthIntent): Boolean = false
    fun selectedAccount(who: PaymentAccountSession): String? = null
    fun selectAccount(who: PaymentAccountSession, accountId: String?): Unit =
        throw IllegalStateException("Account selection store unavailable")
    fun registration(who: PaymentAccountSession, account: OObject): OObject? = null
    fun insertRegistration(who: PaymentAccountSession, account: OObject, request: OObject): Unit =
        throw IllegalStateException("Durable registration store unavailable")
    fun insertDidit(value: OfficeDiditLocalAttempt): Unit =
        throw IllegalStateException("Durable verification store unavailable")
    fun diditAttempt(owner: OfficeDiditOwner): OfficeDiditLocalAttempt? = null
    fun bindDiditOriginal(value: OfficeDiditLocalAttempt, original: String): Unit =
        throw IllegalStateException("Durable verification store unavailable")
    fun claimDidit(value: OfficeDiditLocalAttempt): Boolean = false
    fun acceptFor(base: OfficeIntent): OfficeAcceptIntent? = null
    fun claimAccept(saved: OfficeAcceptIntent): Boolean = false
    /** Persists an accept intent; stores without accept support throw. */
    fun insertAccept(base: OfficeIntent, saved: OfficeAcceptIntent): Unit =
        throw IllegalStateException("Financial store unavailable")
    /** Validates [saved] against [currentAuthority] before persisting it. */
    fun insertAccept(base: OfficeIntent, saved: OfficeAcceptIntent, currentAuthority: OObject) {
        OfficeAcceptPersistence.validate(base, saved, currentAuthority)
        insertAccept(base, saved)
    }
    /** Inserts a new local request. */
    fun insert(intent: OfficeIntent, expectedBase: OfficeIntent? = null)
    /** Replaces [previous] with [next]; returns whether the replacement happened. */
    fun replace(previous: OfficeIntent, next: OfficeIntent): Boolean
    fun read(localId: String): OfficeIntent?
    fun list(subject: String, environment: String): List<OfficeIntent>
}
