/*
 * Holds an inventory captured for one base intent together with the lease, generation and tick
 * seen at that moment, so it can be reused only while nothing has changed.
 */
package app.ralnotor.wallet.beta

internal class OfficeNextOrderReceipt(
    val base: OfficeIntent,
    val lease: OfficeLease,
    val generation: Long,
    private val observed: Long,
    val inventory: OfficeNextOrderInventory,
) {
    // Valid only for the same lease and generation, within 30000 ticks of observation.
    fun matches(current: OfficeIntent?, actual: OfficeLease?, gen: Long, tick: Long): Boolean =
        actual == lease && gen == generation && tick >= observed &&
            tick - observed in 0..30000L &&
            current != null && OfficeNextOrderInventory.same(base, current) &&
            inventory.sameCurrent(base)

    /**
     * The base row must itself be settled before the rest of the inventory is checked.
     */
    fun block(blocked: Set<String>): OfficeNextOrderBlock =
        if (!inventory.settled(base)) OfficeNextOrderBlock.UNSETTLED else inventory.block(blocked)
}
