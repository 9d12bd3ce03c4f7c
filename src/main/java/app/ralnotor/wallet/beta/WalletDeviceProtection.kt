/*
 * Decides whether protected wallet actions can be attempted on this device and, if not, which
 * message and settings screen to offer. readWalletProtection reads whether a secure screen lock is
 * set and asks BiometricManager whether the authenticator set from walletAuthenticators is usable.
 * It passes both answers and the SDK level to walletProtectionStatus, which holds all the
 * branching and reads no device state. From Android 11 (R) the set also accepts the device
 * credential; below that only strong biometrics count, so several messages and settings targets
 * differ by SDK. Any exception while reading gives a blocked status that points to security
 * settings.
 */
package app.ralnotor.wallet.beta

import android.app.KeyguardManager
import android.content.Context
import android.os.Build

import androidx.biometric.BiometricManager

/**
 * The screen-lock check comes first: with secureLock false, canAttempt is false whatever
 * biometricStatus reports.
 */
internal fun walletProtectionStatus(sdk: Int, secureLock: Boolean, biometricStatus: Int): WalletProtectionStatus =
    if (!secureLock) {
        WalletProtectionStatus(
            canAttempt = false,
            message = if (sdk >= Build.VERSION_CODES.R) walletText(R.string.set_a_screen_pin_password_or_b090d) else walletText(
                R.string.on_android_9_10_wallet_protection_b0a22,
            ),
            settings = if (sdk >= Build.VERSION_CODES.R) ProtectionSettings.SCREEN_LOCK else ProtectionSettings.BIOMETRICS,
        )
    } else {
        when (biometricStatus) {
            BiometricManager.BIOMETRIC_SUCCESS -> WalletProtectionStatus(
                canAttempt = true,
            )
            // An unknown status is treated the same as success, so the attempt is allowed.
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> WalletProtectionStatus(
                true,
            )
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> WalletProtectionStatus(
                canAttempt = false,
                message = walletText(
                    R.string.device_confirmation_is_temporarily_unavailable_unlock_afef0,
                ),
                settings = ProtectionSettings.SECURITY,
            )
            // Example: sdk 29 with a secure lock and no enrolled strong biometric gives canAttempt
            // false and the BIOMETRICS settings target.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> WalletProtectionStatus(
                canAttempt = false,
                message = if (sdk >= Build.VERSION_CODES.R) walletText(R.string.set_up_a_screen_pin_password_880fb) else walletText(
                    R.string.on_android_9_10_add_a_da085,
                ),
                settings = if (sdk >= Build.VERSION_CODES.R) ProtectionSettings.SCREEN_LOCK else ProtectionSettings.BIOMETRICS,
            )
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> WalletProtectionStatus(
                canAttempt = false,
                message = walletText(
                    R.string.android_requires_a_security_update_before_11271,
                ),
                settings = ProtectionSettings.SECURITY,
            )
            // Below R this means no strong biometric sensor is usable, which is why that branch
            // uses a different message.
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> WalletProtectionStatus(
                canAttempt = false,
                message = if (sdk >= Build.VERSION_CODES.R) walletText(R.string.secure_device_confirmation_is_unavailable_check_12266) else walletText(
                    R.string.this_android_version_requires_supported_strong_b16b2,
                ),
                settings = ProtectionSettings.SECURITY,
            )
            else -> WalletProtectionStatus(
                canAttempt = false,
                message = walletText(
                    R.string.this_device_cannot_currently_provide_the_46cbd,
                ),
                settings = ProtectionSettings.SECURITY,
            )
        }
    }

internal fun readWalletProtection(context: Context): WalletProtectionStatus =
    try {
        // A null KeyguardManager makes the comparison false, so the device counts as not secure.
        val screenLockReady = context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true
        val authenticators = walletAuthenticators(Build.VERSION.SDK_INT)
        walletProtectionStatus(Build.VERSION.SDK_INT, screenLockReady, BiometricManager.from(context).canAuthenticate(authenticators))
    } catch (_: Exception) {
        WalletProtectionStatus(
            false,
            walletText(
                R.string.could_not_check_device_protection_reopen_f0a00,
            ),
            ProtectionSettings.SECURITY,
        )
    }

/**
 * The library does not support combining BIOMETRIC_STRONG with DEVICE_CREDENTIAL on Android 9 and
 * 10, so those versions ask for strong biometrics alone.
 */
internal fun walletAuthenticators(sdk: Int): Int = if (sdk >= Build.VERSION_CODES.R) {
    BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
} else {
    BiometricManager.Authenticators.BIOMETRIC_STRONG
}
