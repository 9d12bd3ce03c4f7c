/*
 * Holds one validated status context: owner, optional attempt, server observation, creation
 * permission and optional launch. withoutLaunch copies every field but drops the launch, and
 * toString hides all values.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

internal class OfficeDiditResult(
    val owner: OfficeDiditOwner,
    val attempt: OfficeDiditAttempt?,
    val serverTime: Instant,
    val usableUntil: Instant?,
    val current: Boolean,
    val canCreate: Boolean,
    val createConfiguration: String,
    val createReason: String,
    val launch: OfficeDiditLaunch?,
) {
    fun withoutLaunch() = OfficeDiditResult(owner, attempt, serverTime, usableUntil, current, canCreate, createConfiguration, createReason, null)
    override fun toString(): String = "OfficeDiditResult(redacted)"
}
