package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

private fun MutableIntState.officeSelectedIndex(): Int = this.intValue
private fun MutableState<Boolean>.officeAccountsVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeAccountsVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officeHistoryVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeHistoryVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officePaymentAccountVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficePaymentAccountVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officeMembersVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeMembersVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officeRecoveryCodesVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeRecoveryCodesVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officeOnboardingVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeOnboardingVisible(visible: Boolean) { value = visible }
private fun MutableState<String>.officeUssdInput(): String = value
private fun MutableState<String>.officeUssdCode(): String = value

// Closes the topmost open panel, or leaves the screen when none is open.
private fun officePaymentHandleBack(
    view: OfficePaynaraTHBView?,
    runtime: OfficeRuntime?,
    onExit: () -> Unit,
    onboardingVisible: MutableState<Boolean>,
    membersVisible: MutableState<Boolean>,
    paymentAccountVisible: MutableState<Boolean>,
    accountsVisible: MutableState<Boolean>,
    historyVisible: MutableState<Boolean>,
) {
    // Panels close one per back press, in this order: onboarding, members, payment account,
    // history item, history, accounts. Only when none is open does the screen exit.
    if (onboardingVisible.officeOnboardingVisible()) {
        onboardingVisible.updateOfficeOnboardingVisible(false)
    } else if (membersVisible.officeMembersVisible()) {
        membersVisible.updateOfficeMembersVisible(false)
    } else if (paymentAccountVisible.officePaymentAccountVisible()) {
        paymentAccountVisible.updateOfficePaymentAccountVisible(false)
        // Closing the payment account also hides the accounts panel, so a single back press
        // returns past both.
        accountsVisible.updateOfficeAccountsVisible(false)
    } else if (historyVisible.officeHistoryVisible() && view?.historySelected != null) {
        runtime?.closePaynaraHistoryItem()
    } else if (historyVisible.officeHistoryVisible()) {
        historyVisible.updateOfficeHistoryVisible(false)
    } else if (accountsVisible.officeAccountsVisible()) {
        accountsVisible.updateOfficeAccountsVisible(false)
    } else {
        onExit()
    }
}

private fun MutableIntState.officeContentIndex(): Int = this.intValue

private fun officeSwitchPaymentAccount(
    runtime: OfficeRuntime,
    showPaymentAccount: Boolean,
    onboardingVisible: MutableState<Boolean>,
    accountsVisible: MutableState<Boolean>,
    historyVisible: MutableState<Boolean>,
    paymentAccountVisible: MutableState<Boolean>,
) {
    // The account switch is requested first. Then onboarding, accounts and history are hidden, and
    // the payment account panel is shown only when showPaymentAccount is true.
    runtime.switchPaymentAccount()
    onboardingVisible.updateOfficeOnboardingVisible(false)
    accountsVisible.updateOfficeAccountsVisible(false)
    historyVisible.updateOfficeHistoryVisible(false)
    paymentAccountVisible.updateOfficePaymentAccountVisible(showPaymentAccount)
}

private fun officeLogoutAndLeave(
    runtime: OfficeRuntime,
    onLoggedOut: () -> Unit,
    onboardingVisible: MutableState<Boolean>,
    historyVisible: MutableState<Boolean>,
    paymentAccountVisible: MutableState<Boolean>,
) {
    // Panels are hidden before logout, and onLoggedOut runs only after runtime.logout() returns.
    onboardingVisible.updateOfficeOnboardingVisible(false)
    historyVisible.updateOfficeHistoryVisible(false)
    paymentAccountVisible.updateOfficePaymentAccountVisible(false)
    runtime.logout()
    onLoggedOut()
}

private fun officeLogout(
    runtime: OfficeRuntime,
    onboardingVisible: MutableState<Boolean>,
    historyVisible: MutableState<Boolean>,
    paymentAccountVisible: MutableState<Boolean>,
) {
    // Same teardown as officeLogoutAndLeave, but the caller stays on this screen.
    onboardingVisible.updateOfficeOnboardingVisible(false)
    historyVisible.updateOfficeHistoryVisible(false)
    paymentAccountVisible.updateOfficePaymentAccountVisible(false)
    runtime.logout()
}

// Opens the history panel once and loads it unless a request is already running.
private fun officeOpenHistory(
    view: OfficeView,
    runtime: OfficeRuntime,
    historyVisible: MutableState<Boolean>,
) {
    if (!historyVisible.officeHistoryVisible()) {
        historyVisible.updateOfficeHistoryVisible(true)
        // While busy, the panel still opens without loading. A second call while it is visible
        // does nothing, so no load is started then.
        if (!view.busy) {
            runtime.loadPaynaraHistory()
        }
    }
}

private fun officeReadOwnHistory(runtime: OfficeRuntime, accountsVisible: MutableState<Boolean>) {
    // The accounts panel is shown before the read is requested.
    accountsVisible.updateOfficeAccountsVisible(true)
    runtime.readOwnHistory()
}

private fun officeChoose(runtime: OfficeRuntime, item: OObject) {
    // The item is chosen by its "contextRef" string field.
    runtime.choose(item.string("contextRef"))
}

private fun officeRecoverIntent(runtime: OfficeRuntime, intent: OfficeIntent) {
    // Recovery is keyed by the intent's localId only.
    runtime.recover(intent.localId)
}

private fun officeQuoteInputChanged(
    runtime: OfficeRuntime,
    ussdInput: MutableState<String>,
    ussdCode: MutableState<String>,
    input: String,
) {
    // State is written first, and the draft is built by reading both fields back. The draft
    // therefore always pairs the new input with the current code.
    ussdInput.updateOfficeUssdInput(input)
    runtime.updateInputDraft(ussdInput.officeUssdInput(), ussdCode.officeUssdCode())
}

private fun officeQuoteCodeChanged(
    runtime: OfficeRuntime,
    ussdCode: MutableState<String>,
    ussdInput: MutableState<String>,
    code: String,
) {
    // Same order as the input handler: the new code is stored, then sent together with the current
    // input.
    ussdCode.updateOfficeUssdCode(code)
    runtime.updateInputDraft(ussdInput.officeUssdInput(), ussdCode.officeUssdCode())
}

private fun officeQuote(
    runtime: OfficeRuntime,
    intent: OfficeIntent,
    ussdInput: MutableState<String>,
    ussdCode: MutableState<String>,
) {
    runtime.quote(ussdInput.officeUssdInput(), ussdCode.officeUssdCode(), intent)
}

private fun MutableState<Boolean>.officeQuoteOptionsVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeQuoteOptionsVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officeRefreshOptionsVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeRefreshOptionsVisible(visible: Boolean) { value = visible }

/**
 * The refresh handlers update state and the draft exactly like the quote handlers.
 */
private fun officeRefreshInputChanged(
    runtime: OfficeRuntime,
    ussdInput: MutableState<String>,
    ussdCode: MutableState<String>,
    input: String,
) {
    ussdInput.updateOfficeUssdInput(input)
    runtime.updateInputDraft(ussdInput.officeUssdInput(), ussdCode.officeUssdCode())
}

private fun officeRefreshCodeChanged(
    runtime: OfficeRuntime,
    ussdCode: MutableState<String>,
    ussdInput: MutableState<String>,
    code: String,
) {
    ussdCode.updateOfficeUssdCode(code)
    runtime.updateInputDraft(ussdInput.officeUssdInput(), ussdCode.officeUssdCode())
}

private fun officeRefresh(
    runtime: OfficeRuntime,
    intent: OfficeIntent,
    ussdInput: MutableState<String>,
    ussdCode: MutableState<String>,
) {
    runtime.refresh(ussdInput.officeUssdInput(), ussdCode.officeUssdCode(), intent)
}

private fun officeRecoverPendingIntent(runtime: OfficeRuntime, intent: OfficeIntent) {
    runtime.recover(intent.localId)
}

@Composable
private fun OfficeRotateRecoveryCodesButton(
    runtime: OfficeRuntime,
    view: OfficeView,
    recoveryCodesVisible: MutableState<Boolean>,
) {
    // The button is disabled while a request is running, so only one rotation can start from it at
    // a time.
    Button(
        onClick = { officeRotateRecoveryCodes(runtime, recoveryCodesVisible) },
        enabled = !view.busy,
    ) {
        Text(stringResource(R.string.qrp_rotate_codes))
    }
}

private fun officeRotateRecoveryCodes(runtime: OfficeRuntime, recoveryCodesVisible: MutableState<Boolean>) {
    // The shown codes are hidden before the rotation is requested.
    recoveryCodesVisible.updateOfficeRecoveryCodesVisible(false)
    runtime.rotateRecoveryCodes()
}

@Composable
private fun OfficeSignIn(
    view: OfficeView?,
    onSignIn: () -> Unit,
    onRegister: (String) -> Unit,
    onRecover: (String, String) -> Unit,
    onRetrySavedSession: () -> Unit,
    onDeviceKeyLogin: () -> Unit,
) {
    // A saved session being restored replaces the sign-in form.
    when (view?.sessionRestore) {
        // The early return skips the remember calls below. When the form appears after a restore,
        // step, input and the recovery fields therefore start fresh.
        OfficeSessionRestore.Connecting -> {
            Text(stringResource(R.string.qrp_restore_connecting))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            return
        }
        OfficeSessionRestore.Unavailable -> {
            Text(stringResource(R.string.qrp_restore_unavailable))
            Button(onClick = onRetrySavedSession) { Text(stringResource(R.string.qrp_restore_retry)) }
            return
        }
        else -> {}
    }
    // Sign-in starts at step 0 with empty input.
    val step = remember { mutableIntStateOf(0) }
    val input = remember { mutableStateOf("") }
    val recoveryInput = rememberRecoveryInput()
    val recoveryConfirmInput = rememberRecoveryInput()
    // Both recovery fields are composed only inside RecoveryInputPrivacy.
    RecoveryInputPrivacy {
        OfficeSignInContent(
            view,
            recoveryInput,
            onRegister,
            onDeviceKeyLogin,
            recoveryConfirmInput,
            onRecover,
            onSignIn,
            step,
            input,
        )
    }
}

private fun MutableIntState.officeSignInStep(): Int = this.intValue
private fun MutableState<String>.officeSignInInput(): String = value
