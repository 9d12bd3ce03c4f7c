/*
 * Defines seven RowScope label lambdas, each drawing one Text from a string resource. As top-level
 * vals, each is built once and the same instance is reused wherever it is passed, such as a
 * Material3 button's RowScope content slot.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Uses the same resource as officeCheckStatusTextLabel, but the two are separate instances, so
 * each can be changed without affecting the other.
 */
internal val officeCheckStatusOutlinedLabel: @Composable RowScope.() -> Unit = {

        Text(text = stringResource(R.string.qrp_check_status))

    }

/**
 * Uses the same resource as officeRefreshAccessSecondaryLabel.
 */
internal val officeRefreshAccessLabel: @Composable RowScope.() -> Unit = {

        Text(text = stringResource(R.string.qrp_refresh_access))

    }

internal val officeAttachTestProfileLabel: @Composable RowScope.() -> Unit = {

        Text(text = stringResource(R.string.qrp_attach_test_profile))

    }

internal val officeRefreshAccessSecondaryLabel: @Composable RowScope.() -> Unit = {

        Text(text = stringResource(R.string.qrp_refresh_access))

    }

internal val officeProblemDetailsLabel: @Composable RowScope.() -> Unit = {

        Text(text = stringResource(R.string.qrp_problem_details))

    }

internal val officeCheckStatusTextLabel: @Composable RowScope.() -> Unit = {

        Text(text = stringResource(R.string.qrp_check_status))

    }

internal val officeOrderDetailsLabel: @Composable RowScope.() -> Unit = {

            Text(text = stringResource(R.string.qrp_order_details))

        }
