/*
 * Detaches the lifecycle observer from its owner when the Compose effect is disposed, so it stops
 * receiving lifecycle events.
 */
package app.ralnotor.wallet.beta

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class WalletHomeScreenDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
