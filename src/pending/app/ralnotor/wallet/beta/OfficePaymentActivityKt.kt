package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

// Sign-in section of the office payment screen. Step 0 offers sign-in, step 1 redeems an
// invitation code, step 2 recovers an account from its Didit id and recovery code.
// The status messages and the progress bar follow the steps.
@Composable
private fun OfficeSignInContent(
    view: OfficeView?,
    invitation: TextFieldState,
    onInvitation: (String) -> Unit,
    onScanOfficePhoneCode: () -> Unit,
    recoveryCode: TextFieldState,
    onRecover: (String, String) -> Unit,
    onSignIn: () -> Unit,
    step: MutableIntState,
    recoverySecret: MutableState<String>,
) {
    // Any step value other than 1 or 2 shows the step 0 content.
    when (officeSignInStep(step)) {
        1 -> {
            // Without a view, the plain sign-up wording is used.
            Text(stringResource(if (view?.deviceKeySupported == true) R.string.qrp_office_phone_code_description else R.string.qrp_signup_description))
            RecoverySecretInput(invitation, stringResource(R.string.qrp_invitation), maxLength = 1024)
            OfficePasteSecretButton(invitation, 1024)
            // The invitation text is handed over first and the field cleared afterwards, so the
            // secret does not stay on screen.
            val submitInvitation = remember(onInvitation, invitation) {
                {
                    onInvitation(invitation.text.toString())
                    clearRecoveryInput(invitation)
                }
            }
            // Codes shorter than 16 characters cannot be submitted; a null view does not disable
            // the button.
            Button(
                onClick = submitInvitation,
                enabled = !(view != null && view.busy || invitation.text.length < 16),
            ) {
                // Device pairing codes connect an office phone instead of creating a passkey
                Text(
                    stringResource(
                        if (view?.deviceKeySupported == true && invitation.text.startsWith("KCDEVICE2_")) {
                            R.string.qrp_connect_office_phone
                        } else {
                            R.string.qrp_create_passkey
                        }
                    )
                )
            }
            if (view != null && view.deviceKeySupported) {
                TextButton(onClick = onScanOfficePhoneCode, enabled = !view.busy) {
                    Text(stringResource(R.string.qrp_login_office_phone))
                }
            }
        }
        2 -> {
            Text(stringResource(R.string.qrp_recover_description))
            // Input longer than 36 characters after trimming is dropped whole, keeping the
            // previous value rather than truncating.
            OutlinedTextField(
                value = officeSignInSecret(recoverySecret),
                onValueChange = remember {
                    { value: String ->
                        val trimmed = value.trim()
                        // A Didit id is at most 36 characters long
                        if (trimmed.length <= 36) {
                            setOfficeSignInSecret(recoverySecret, trimmed)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !(view != null && view.busy),
                label = { Text(stringResource(R.string.qrp_user_id)) },
            )
            RecoverySecretInput(recoveryCode, stringResource(R.string.qrp_recovery_code), maxLength = 128)
            OfficePasteSecretButton(recoveryCode, 128)
            val submitRecovery = remember(onRecover, recoveryCode) {
                {
                    // Only the recovery code field is cleared after submitting; the Didit id stays
                    // in recoverySecret.
                    onRecover(officeSignInSecret(recoverySecret), recoveryCode.text.toString())
                    clearRecoveryInput(recoveryCode)
                }
            }
            // The recovery id must parse through OfficeDiditProtocol.uuid, and any exception
            // counts as invalid. The code needs at least 8 characters, and a null view counts as
            // not busy.
            val canRecover = view?.busy != true &&
                runCatching { OfficeDiditProtocol.uuid(officeSignInSecret(recoverySecret)) }.isSuccess &&
                recoveryCode.text.length >= 8
            Button(onClick = submitRecovery, enabled = canRecover) {
                Text(stringResource(R.string.qrp_recover_passkey))
            }
        }
        else -> {
            Text(stringResource(R.string.qrp_sign_in_description))
            Button(onClick = onSignIn, enabled = !(view != null && view.busy)) {
                Text(stringResource(R.string.qrp_sign_in_existing))
            }
            OutlinedButton(
                onClick = remember { { setOfficeSignInStep(step, 1) } },
                enabled = !(view != null && view.busy),
            ) {
                Text(stringResource(if (view?.deviceKeySupported == true) R.string.qrp_connect_office_phone else R.string.qrp_signup))
            }
            TextButton(
                onClick = remember { { setOfficeSignInStep(step, 2) } },
                enabled = !(view != null && view.busy),
            ) {
                Text(stringResource(R.string.qrp_recover_account))
            }
        }
    }
    // Going back clears both secret inputs so nothing typed survives leaving the step.
    if (officeSignInStep(step) != 0) {
        TextButton(
            onClick = remember(invitation, recoveryCode) {
                {
                    setOfficeSignInStep(step, 0)
                    clearRecoveryInput(invitation)
                    clearRecoveryInput(recoveryCode)
                }
            },
            enabled = !(view != null && view.busy),
        ) {
            Text(stringResource(R.string.office_back))
        }
    }
    // Retry appears only off step 0, where the sign-in button is already shown. It returns to step
    // 0 before signing in again.
    if (view != null && view.authUncertain && officeSignInStep(step) != 0) {
        Button(
            onClick = remember(onSignIn) {
                {
                    setOfficeSignInStep(step, 0)
                    onSignIn()
                }
            },
            enabled = !view.busy,
        ) {
            Text(stringResource(R.string.qrp_sign_in_existing))
        }
    }
    // Only one status message shows, in this priority: uncertain auth, enrollment issue, device
    // key failure, auth failure.
    if (view != null && view.authUncertain) {
        Text(stringResource(R.string.qrp_auth_uncertain), color = Danger)
    } else if (view?.enrollmentIssue != null) {
        Text(
            stringResource(
                when (view.enrollmentIssue) {
                    OfficeEnrollmentIssue.CANCELLED -> R.string.qrp_enrollment_cancelled
                    OfficeEnrollmentIssue.INTERRUPTED -> R.string.qrp_enrollment_interrupted
                    OfficeEnrollmentIssue.UNAVAILABLE -> R.string.qrp_enrollment_unavailable
                    OfficeEnrollmentIssue.ALREADY_EXISTS -> R.string.qrp_enrollment_exists
                    OfficeEnrollmentIssue.EXPIRED -> R.string.qrp_enrollment_expired
                    OfficeEnrollmentIssue.FAILED -> R.string.qrp_enrollment_failed
                }
            ),
            color = Danger,
        )
    } else if (view != null && view.deviceKeyFailed) {
        Text(stringResource(R.string.qrp_device_key_error), color = Danger)
    } else if (view != null && view.authFailed) {
        Text(stringResource(R.string.qrp_auth_error), color = Danger)
    }
    if (view != null && view.busy) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
