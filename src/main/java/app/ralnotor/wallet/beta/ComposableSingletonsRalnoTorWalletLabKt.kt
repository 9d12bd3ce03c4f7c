package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

// Composable lambdas that capture nothing, built once and shared by every call site.
internal object ComposableSingletonsRalnoTorWalletLabKt {
    /**
     * The body captures no local values, so one shared instance can serve every call site.
     */
    internal var openSettingsLabel:
        @Composable
        (RowScope.() -> Unit) =
        {
                Text(stringResource(R.string.open_settings_f0247), fontWeight = FontWeight.SemiBold)
            }
        /**
         * private set keeps reassignment inside this object, so every reader gets the same
         * instance.
         */
        private set

    /**
     * The RowScope receiver goes unused; it only lets the lambda fill a RowScope content slot.
     */
    internal var closeLabel:
        @Composable
        (RowScope.() -> Unit) =
        {
                Text(stringResource(R.string.close_d7cf5))
            }
        private set

    /**
     * This one takes no RowScope receiver, so it fits a plain () -> Unit slot rather than row
     * content.
     */
    internal var cannotCreateWalletTitle:
        @Composable
        () -> Unit =
        {
                Text(stringResource(R.string.can_t_create_wallet_yet_1ecf6), fontWeight = FontWeight.SemiBold)
            }
        private set

    /**
     * navy is read each time the body composes, not when the instance is created.
     */
    internal var showAllWordsAgainLabel:
        @Composable
        (RowScope.() -> Unit) =
        {
                Text(
                    stringResource(R.string.show_all_words_again_ba95f),
                    color = navy,
                    fontWeight = FontWeight.Bold,
                )
            }
        private set

    internal var finishLaterLabel:
        @Composable
        (RowScope.() -> Unit) =
        {
                Text(
                    stringResource(R.string.finish_later_40b59),
                    color = danger,
                    fontWeight = FontWeight.Bold,
                )
            }
        private set

    internal var cancelConfirmationLabel:
        @Composable
        (RowScope.() -> Unit) =
        {
                Text(stringResource(R.string.cancel_confirmation_5e1b4))
            }
        private set
}
