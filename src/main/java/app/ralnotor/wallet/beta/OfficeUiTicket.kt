/*
 * Holds a generation number and optional context, both readable only within the module.
 */
package app.ralnotor.wallet.beta

class OfficeUiTicket internal constructor(
    internal val generation: Long,
    internal val context: OObject?,
)
