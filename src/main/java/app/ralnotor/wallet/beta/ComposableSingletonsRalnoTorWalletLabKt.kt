package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

// Keyed composable lambda instances; a ComposableLambda also implements the matching function type.
internal object `ComposableSingletons$RalnoTorWalletLabKt` {
    /**
     * The integer is the lambda's group key and false leaves it untracked; the body captures no
     * local values, so one shared instance can serve every call site.
     */
    internal var `lambda$408424153`:
        @Composable
        (RowScope.() -> Unit) =
        composableLambdaInstance(
            408424153,
            false,
            @Composable { rowScope: RowScope ->
                Text(stringResource(R.string.open_settings_f0247), fontWeight = FontWeight.SemiBold)
            },
        ) as (@Composable RowScope.() -> Unit)
        /**
         * private set keeps reassignment inside this object, so every reader gets the same
         * instance.
         */
        private set

    /**
     * The underscore in the name stands for the minus sign of key -16718008. rowScope goes unused;
     * the receiver only lets the lambda fill a RowScope content slot.
     */
    internal var `lambda$_16718008`:
        @Composable
        (RowScope.() -> Unit) =
        composableLambdaInstance(
            -16718008,
            false,
            @Composable { rowScope: RowScope ->
                Text(stringResource(R.string.close_d7cf5))
            },
        ) as (@Composable RowScope.() -> Unit)
        private set

    /**
     * This one takes no RowScope receiver, so it fits a plain () -> Unit slot rather than row
     * content.
     */
    internal var `lambda$688653155`:
        @Composable
        () -> Unit =
        composableLambdaInstance(
            688653155,
            false,
            @Composable {
                Text(stringResource(R.string.can_t_create_wallet_yet_1ecf6), fontWeight = FontWeight.SemiBold)
            },
        ) as (@Composable () -> Unit)
        private set

    /**
     * navy is read each time the body composes, not when the instance is created.
     */
    internal var `lambda$1457406273`:
        @Composable
        (RowScope.() -> Unit) =
        composableLambdaInstance(
            1457406273,
            false,
            @Composable { rowScope: RowScope ->
                Text(
                    stringResource(R.string.show_all_words_again_ba95f),
                    color = navy,
                    fontWeight = FontWeight.Bold,
                )
            },
        ) as (@Composable RowScope.() -> Unit)
        private set

    internal var `lambda$_1002893128`:
        @Composable
        (RowScope.() -> Unit) =
        composableLambdaInstance(
            -1002893128,
            false,
            @Composable { rowScope: RowScope ->
                Text(
                    stringResource(R.string.finish_later_40b59),
                    color = danger,
                    fontWeight = FontWeight.Bold,
                )
            },
        ) as (@Composable RowScope.() -> Unit)
        private set

    internal var `lambda$1243135694`:
        @Composable
        (RowScope.() -> Unit) =
        composableLambdaInstance(
            1243135694,
            false,
            @Composable { rowScope: RowScope ->
                Text(stringResource(R.string.cancel_confirmation_5e1b4))
            },
        ) as (@Composable RowScope.() -> Unit)
        private set
}
