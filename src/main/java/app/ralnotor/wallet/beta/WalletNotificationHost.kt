/*
 * Lists what a host supplies: notification settings, a toggle, a readiness callback and
 * activityRequest.
 */
package app.ralnotor.wallet.beta

internal interface WalletNotificationHost {
    val notificationSettings: WalletNotificationSettings

    fun setWalletNotifications(enabled: Boolean)
    fun onWalletReady()

    val activityRequest: Int
}
