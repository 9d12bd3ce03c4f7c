/*
 * Holds six composable text labels, each built once as a keyed composable lambda and shared by
 * every call site. Five take a RowScope receiver so they can fill row content slots, and the
 * consent title takes none. Each body only loads a string resource, so the text follows the
 * current configuration at composition time.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

// Keyed composable lambda instances; a ComposableLambda also implements the matching function type.
internal object ComposableSingletonsOfficeDiditUiKt {
    /**
     * The first argument is this lambda's key and false turns off tracking, which suits a body
     * that captures nothing; the rowScope parameter stands for the receiver and is unused.
     */
    internal var diditReadLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1301537315, false,
        @Composable { rowScope: RowScope ->
            Text(stringResource(R.string.office_didit_read))
        }
    ) as (@Composable RowScope.() -> Unit)
        /**
         * The private setter lets outside code read the shared instance but not replace it.
         */
        private set

    internal var diditOpenLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1124868333, false,
        @Composable { rowScope: RowScope ->
            Text(stringResource(R.string.office_didit_open))
        }
    ) as (@Composable RowScope.() -> Unit)
        private set

    internal var diditStartLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        530558078, false,
        @Composable { rowScope: RowScope ->
            Text(stringResource(R.string.office_didit_start))
        }
    ) as (@Composable RowScope.() -> Unit)
        private set

    internal var diditConfirmLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        99669240, false,
        @Composable { rowScope: RowScope ->
            Text(stringResource(R.string.office_didit_confirm))
        }
    ) as (@Composable RowScope.() -> Unit)
        private set

    internal var diditCancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1974351562, false,
        @Composable { rowScope: RowScope ->
            Text(stringResource(R.string.office_didit_cancel))
        }
    ) as (@Composable RowScope.() -> Unit)
        private set

    /**
     * This type has no receiver, so it fits a plain composable slot, not a RowScope one.
     */
    internal var diditConsentTitle: @Composable () -> Unit = composableLambdaInstance(
        1418678097, false,
        @Composable {
            Text(stringResource(R.string.office_didit_consent_title))
        }
    ) as (@Composable () -> Unit)
        private set
}
