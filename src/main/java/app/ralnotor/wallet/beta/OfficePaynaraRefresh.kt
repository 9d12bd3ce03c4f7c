/*
 * Callable that refreshes the Paynara device through the runtime.
 */
package app.ralnotor.wallet.beta

private class OfficePaynaraRefresh(
    private val runtime: OfficeRuntime,
) : () -> Unit {
    override fun invoke() = runtime.refreshPaynaraDevice()
}
