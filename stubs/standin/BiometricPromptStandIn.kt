// Stand-in for the device's biometric confirmation under Robolectric: the person confirms at once, and the
// result carries the CryptoObject the prompt was given, as a device's prompt does (Robolectric's own shadow drops it).
package standin

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BiometricPrompt::class)
class BiometricPromptStandIn {
    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        val result = ReflectionHelpers.callConstructor(
            BiometricPrompt.AuthenticationResult::class.java,
            ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
            ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
        )
        executor.execute { if (!cancel.isCanceled) callback.onAuthenticationSucceeded(result) }
    }
}
