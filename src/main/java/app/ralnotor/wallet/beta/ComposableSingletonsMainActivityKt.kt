package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

// Keyed composable lambda instances; a ComposableLambda also implements the matching function type.
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Key -2057963641 matches the name, with the underscore for the minus sign; false leaves the
     * lambda untracked since it captures nothing.
     */
    internal var `lambda$_2057963641`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -2057963641, false,
        @Composable { rowScope: RowScope ->
            Text(stringResource(R.string.office_title))
        }
    ) as (@Composable RowScope.() -> Unit)
        private set
}
