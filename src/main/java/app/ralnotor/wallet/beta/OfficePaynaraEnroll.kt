/*
 * Callable that enrolls the Paynara device through the runtime.
 */
package app.ralnotor.wallet.beta

private class OfficePaynaraEnroll(
    private val runtime: OfficeRuntime,
) : () -> Unit {
    override fun invoke() = runtime.enrollPaynaraDevice()
}
