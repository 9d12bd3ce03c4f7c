package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Composable lambdas that capture nothing, built once and shared by every call site.
internal object ComposableSingletonsMainActivityKt {
    internal var officeTitleLabel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.office_title))
        }
        private set
}
