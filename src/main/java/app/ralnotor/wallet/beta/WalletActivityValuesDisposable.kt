package app.ralnotor.wallet.beta

import androidx.compose.runtime.DisposableEffectResult

/** Closes the activity valuations when the activity list leaves the composition. */
internal class WalletActivityValuesDisposable(
    private val valuations: WalletActivityValues
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = valuations.close()
}
