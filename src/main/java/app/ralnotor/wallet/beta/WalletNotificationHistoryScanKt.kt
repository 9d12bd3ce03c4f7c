@file:JvmName("WalletNotificationHistoryScanKt")

package app.ralnotor.wallet.beta

internal fun <T> scanNotificationProfiles(
    profiles: List<T>,
    active: () -> Boolean,
    scan: (T) -> Boolean,
): Boolean {
    var waiting = false
    // Keeps scanning later profiles after one reports waiting, and stops once inactive.
    for (profile in profiles) {
        if (!active()) break
        if (scan(profile) || waiting) waiting = true
    }
    return waiting
}
