/*
 * Holds what the verification screen displays. The JvmOverloads constructor lets Java callers omit
 * hasAttempt, which defaults to false.
 */
package app.ralnotor.wallet.beta

internal class OfficeDiditView @JvmOverloads constructor(
    val choices: List<OfficeDiditChoice>,
    val selected: String?,
    val label: String?,
    val state: OfficeDiditUiState,
    val canCreate: Boolean,
    val canOpen: Boolean,
    val consent: OfficeDiditConsent?,
    val hasAttempt: Boolean = false,
)
