/*
 * Draws the Didit part of the office screen as a Compose function that only reads OfficeDiditView
 * and sends every user action to OfficeRuntime. The choice buttons, status text and action buttons
 * all come from the view's fields. The busy flag disables every action button while it is set. The
 * start button only calls reviewDiditCreate, and confirmDiditCreate can be reached only from the
 * dialog shown while view.consent is non-null.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Didit section: organization choices, current state, actions, and the create-consent dialog.
@Composable
internal fun OfficeDiditSection(
    view: OfficeDiditView,
    runtime: OfficeRuntime,
    busy: Boolean,
    openBrowser: () -> Unit,
) {
    Column {
        Text(stringResource(R.string.office_didit_title))
        // Each choice sends its organization to selectDidit; an empty list draws no buttons.
        view.choices.forEach { choice ->
            OutlinedButton(
                onClick = { runtime.selectDidit(choice.organization) },
                enabled = !busy,
            ) { Text(choice.label) }
        }
        view.label?.let { Text(it) }
        Text(
            stringResource(
                when (view.state) {
                    OfficeDiditUiState.UNAVAILABLE -> R.string.office_didit_unavailable
                    OfficeDiditUiState.NO_ATTEMPT -> R.string.office_didit_no_attempt
                    OfficeDiditUiState.PENDING -> R.string.office_didit_pending
                    OfficeDiditUiState.APPROVED -> R.string.office_didit_approved
                    OfficeDiditUiState.DECLINED -> R.string.office_didit_declined
                    OfficeDiditUiState.REVIEW -> R.string.office_didit_review
                    OfficeDiditUiState.EXPIRED -> R.string.office_didit_expired
                    OfficeDiditUiState.ERROR -> R.string.office_didit_error
                    OfficeDiditUiState.UNCERTAIN -> R.string.office_didit_uncertain
                }
            )
        )
        Row {
            TextButton(onClick = { runtime.readDidit() }, enabled = !busy) {
                Text(stringResource(R.string.office_didit_read))
            }
            // The open and start buttons are shown on separate flags, so both, either or neither
            // can appear.
            if (view.canOpen) {
                OutlinedButton(onClick = openBrowser, enabled = !busy) {
                    Text(stringResource(R.string.office_didit_open))
                }
            }
            if (view.canCreate) {
                Button(onClick = { runtime.reviewDiditCreate() }, enabled = !busy) {
                    Text(stringResource(R.string.office_didit_start))
                }
            }
        }
    }
    // Outside-tap dismissal and Cancel both pass the same consent to dismissDiditCreate; Cancel
    // ignores busy, so the user can always back out.
    view.consent?.let { consent ->
        AlertDialog(
            onDismissRequest = { runtime.dismissDiditCreate(consent) },
            confirmButton = {
                TextButton(
                    onClick = { runtime.confirmDiditCreate(consent) },
                    enabled = !busy,
                ) { Text(stringResource(R.string.office_didit_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { runtime.dismissDiditCreate(consent) },
                ) { Text(stringResource(R.string.office_didit_cancel)) }
            },
            title = { Text(stringResource(R.string.office_didit_consent_title)) },
            text = {
                Column {
                    // The consent's own label appears above the shared consent text.
                    Text(consent.label)
                    Text(stringResource(R.string.office_didit_consent_text))
                }
            },
        )
    }
}
