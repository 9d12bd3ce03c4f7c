package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Composable lambdas that capture nothing, built once and shared by every call site.
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * -2057963641 in the name is the compiler's group key, with the underscore for the minus sign.
     */
    internal var `lambda$_2057963641`: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.office_title))
        }
        private set
}
