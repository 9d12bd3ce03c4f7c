/*
 * Opens the system screen most likely to let the user add device protection.
 * protectionSettingsIntents builds an ordered fallback list. For BIOMETRICS it starts with an
 * enrollment screen, and every target then gets security settings, then the main settings screen.
 * openSystemProtectionSettings pairs that list with a PackageManager resolver and startActivity,
 * then hands them to tryOpenProtectionSettings. That function tries each intent's components in
 * order and reports whether any launch succeeded.
 */
package app.ralnotor.wallet.beta

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.provider.Settings

internal fun protectionSettingsIntents(target: ProtectionSettings, sdk: Int): List<Intent> = buildList {
    if (target == ProtectionSettings.BIOMETRICS) {
        // ACTION_BIOMETRIC_ENROLL and its authenticator extra exist from API 30 (R); older
        // releases use fingerprint enrollment instead.
        if (sdk >= Build.VERSION_CODES.R) {
            add(
                Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
                    Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                    BiometricManager.Authenticators.BIOMETRIC_STRONG,
                ),
            )
        } else {
            add(Intent(Settings.ACTION_FINGERPRINT_ENROLL))
        }
    }
    // For example, SCREEN_LOCK gives two intents (security, then settings), while BIOMETRICS gives
    // three.
    add(Intent(Settings.ACTION_SECURITY_SETTINGS))
    add(Intent(Settings.ACTION_SETTINGS))
}

internal fun openSystemProtectionSettings(context: Context, target: ProtectionSettings): Boolean =
    tryOpenProtectionSettings(
        intents = protectionSettingsIntents(target, Build.VERSION.SDK_INT),
        resolve = { intent ->
            try {
                // MATCH_SYSTEM_ONLY limits matches to system apps. The filter then keeps only
                // exported activities whose activity and application are both enabled.
                context.packageManager
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY)
                    .mapNotNull { resolveInfo ->
                        resolveInfo.activityInfo
                            ?.takeIf { component ->
                                component.exported &&
                                    component.enabled &&
                                    component.applicationInfo.enabled
                            }
                            ?.let { ComponentName(it.packageName, it.name) }
                    }
            } catch (_: Exception) {
                // A failed query counts as no match, so the loop moves on to the next intent.
                emptyList()
            }
        },
        launch = context::startActivity,
    )

internal fun tryOpenProtectionSettings(
    intents: List<Intent>,
    resolve: (Intent) -> List<ComponentName>,
    launch: (Intent) -> Unit,
): Boolean {
    for (baseIntent in intents) {
        for (component in resolve(baseIntent)) {
            try {
                // Each attempt copies the base intent and pins it to one component, so the base
                // intent stays unchanged for the next try.
                launch(Intent(baseIntent).setComponent(component))
                return true
            } catch (_: ActivityNotFoundException) {
                // Try the next component.
            } catch (_: SecurityException) {
                // Try the next component.
            }
        }
    }
    // This is reached when no intent resolved or every launch threw.
    return false
}
