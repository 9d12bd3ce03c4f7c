/*
 * Function object that forwards each enabled toggle to the host's notification setter.
 */
package app.ralnotor.wallet.beta

internal class WalletNotificationSetter(
    private val host: WalletNotificationHost,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        host.setWalletNotifications(enabled)
    }
}
