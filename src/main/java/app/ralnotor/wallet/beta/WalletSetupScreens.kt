/*
 * Compose screens for the wallet setup flow: welcome, safety acknowledgement, showing the backup
 * words, checking three of them, restoring from a phrase, unlocking and waiting. Each screen reads
 * what it shows from WalletSetupController and sends button taps to its methods; which screen
 * comes next is left to the controller's state. Hosts and authenticators arrive as wider types and
 * are cast to WalletProfileHost or WalletProtectionHost, and when a cast fails the extra it
 * enables is not drawn: the profile switcher, the settings dialog or the cancel button. Secret
 * fields are cleared right after their text is handed to the controller.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Switching wallets waits for any operation, as MainActivity's own guard does. */
@Composable
internal fun ProfileSwitcher(host: Any, controller: WalletSetupController, transfers: WalletTransferController) {
    // When host is not a WalletProfileHost the composable returns here and draws nothing.
    val profiles = host as? WalletProfileHost ?: return
    // The switcher is enabled only while none of three activities runs: a profile action, a
    // transfer, or a controller in the Busy state.
    WalletProfileSwitcher(profiles, !profiles.profileActionBusy && !transfers.busy && controller.state !is WalletLabState.Busy)
}

/**
 * First screen without a wallet; the create and restore buttons only call the controller, which
 * then moves to the next state.
 */
@Composable
internal fun WelcomeScreen(controller: WalletSetupController, host: Any, transfers: WalletTransferController) {
    ProfileSwitcher(host, controller, transfers)
    Image(painterResource(R.drawable.ralnotor_mark), null, Modifier.size(56.dp))
    ScreenTitle(stringResource(R.string.tron_keys_on_this_phone_16f91), stringResource(R.string.create_and_restore_a_wallet_without_21b1d))
    WalletCard {
        Text(stringResource(R.string.offline_setup_5740f), color = deepNavy, fontWeight = FontWeight.SemiBold)
        Detail(stringResource(R.string.on_this_phone_580b4))
        Detail(stringResource(R.string.test_version_use_small_amounts_while_00a53))
    }
    WalletProtectionHelp(host)
    PrimaryButton(stringResource(R.string.create_new_wallet_d40d5)) { controller.startCreate() }
    SecondaryButton(stringResource(R.string.restore_wallet_692e9)) { controller.startRestore() }
    Detail(stringResource(R.string.text_12_or_24_words_adb2c))
}

/**
 * Draws one chip per supported word count. A chip is selected when it equals
 * controller.mnemonicWords, and tapping it calls selectMnemonicWords. Both creating and restoring
 * use it.
 */
@Composable
internal fun WordCountChips(controller: WalletSetupController) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TronWalletSpec.SUPPORTED_MNEMONIC_WORDS.forEach { words ->
            FilterChip(
                controller.mnemonicWords == words,
                { controller.selectMnemonicWords(words) },
                label = { Text(stringResource(R.string.words_b1821, words.toString())) },
            )
        }
    }
}

@Composable
internal fun SafetyScreen(controller: WalletSetupController, authenticator: WalletAuthenticator) {
    val protection = authenticator as? WalletProtectionHost
    // The two acknowledgements use rememberSaveable and survive activity recreation, while
    // cannotCreate uses plain remember, so a recreated screen drops the dialog.
    var lostWords by rememberSaveable { mutableStateOf(false) }
    var saveAll by rememberSaveable { mutableStateOf(false) }
    var cannotCreate by remember { mutableStateOf(false) }
    ScreenTitle(stringResource(R.string.create_a_wallet_edf61), stringResource(R.string.write_them_down_to_recover_your_4560f))
    WalletCard {
        Detail(stringResource(R.string.anyone_with_these_words_controls_the_82c79))
        Detail(stringResource(R.string.without_the_words_a_lost_phone_8c802))
        Detail(stringResource(R.string.never_photograph_message_or_paste_the_8cb52))
    }
    WordCountChips(controller)
    // The whole row is toggleable, so tapping the text also flips the box; the Checkbox gets a
    // null callback so a tap is handled only once, by the row.
    Row(Modifier.toggleable(lostWords) { lostWords = it }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(lostWords, null)
        Text(stringResource(R.string.i_understand_that_lost_words_cannot_45668) + " " + stringResource(R.string.ralnotor_cannot_retrieve_them_for_me_40928), color = deepNavy)
    }
    Row(Modifier.toggleable(saveAll) { saveAll = it }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(saveAll, null)
        Text(stringResource(R.string.i_will_save_all_words_5f8b9), color = deepNavy)
    }
    // The hint uses the same condition as the button's enabled flag, so it shows exactly while the
    // button is disabled.
    if (!lostWords || !saveAll) Detail(stringResource(R.string.check_both_boxes_to_continue_91ac6))
    controller.notice?.let { Detail(it) }
    WalletProtectionHelp(authenticator)
    PrimaryButton(stringResource(R.string.confirm_and_create_eff3f), enabled = lostWords && saveAll) {
        // Only an explicit false from canAttempt opens the dialog; a null protection host or null
        // deviceProtection goes straight to createWallet.
        if (protection?.deviceProtection?.canAttempt == false) cannotCreate = true
        else controller.createWallet(authenticator)
    }
    SecondaryButton(stringResource(R.string.back_7cead)) { controller.cancelSetup() }
    // The dialog also needs a non-null protection, because its confirm button calls
    // openProtectionSettings on it.
    if (cannotCreate && protection != null) AlertDialog(
        { cannotCreate = false },
        {
            TextButton({
                // The dialog is closed before settings open, so it is gone when the person
                // returns.
                cannotCreate = false
                protection.openProtectionSettings()
            }, content = ComposableSingletonsRalnoTorWalletLabKt.openSettingsLabel)
        },
        dismissButton = { TextButton({ cannotCreate = false }, content = ComposableSingletonsRalnoTorWalletLabKt.closeLabel) },
        title = ComposableSingletonsRalnoTorWalletLabKt.cannotCreateWalletTitle,
        text = { Column { WalletProtectionHelp(authenticator) } },
    )
}

@Composable
internal fun BackupWordsScreen(controller: WalletSetupController) {
    // The words start hidden and stay hidden or shown across recreation.
    var visible by rememberSaveable { mutableStateOf(false) }
    ScreenTitle(stringResource(R.string.save_your_recovery_phrase_fc898), stringResource(R.string.write_them_down_in_this_exact_de1a0))
    Detail(stringResource(R.string.you_will_need_these_words_if_2ea6a))
    WalletCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.your_words_3502e), color = deepNavy, fontWeight = FontWeight.SemiBold)
            TextButton({ visible = !visible }) {
                Text(stringResource(if (visible) R.string.hide_words_798ef else R.string.show_words_55d69))
            }
        }
        // Numbering is 1-based: the word at index 0 shows as "1. word".
        if (visible) controller.backupWordsForDisplay().forEachIndexed { index, word ->
            Text("${index + 1}. $word", color = deepNavy)
        }
    }
    Detail(stringResource(R.string.keep_your_written_copy_somewhere_safe_0fb2f))
    PrimaryButton(stringResource(R.string.i_wrote_them_down_e98ae)) { controller.beginBackupVerification() }
    SecondaryButton(stringResource(R.string.i_will_do_this_later_41f42)) { controller.skipBackupForNow() }
}

@Composable
internal fun VerifyBackupScreen(controller: WalletSetupController, state: WalletLabState.VerifyBackup) {
    ScreenTitle(stringResource(R.string.check_your_backup_f938d), stringResource(R.string.enter_three_words_from_your_written_65dcc))
    // A missed attempt starts with empty fields.
    key(state.attempt) {
        // These fields are remembered inside key(state.attempt), so a new attempt number throws
        // them away and makes fresh ones. Each field is paired with the word index it checks.
        val inputs = state.wordIndices.map { index -> index to rememberRecoveryInput() }
        RecoveryInputPrivacy {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Labels show the index plus one, so index 4 reads as word 5.
                inputs.forEach { (index, input) ->
                    RecoverySecretInput(input, stringResource(R.string.word_93518, (index + 1).toString()), singleWord = true)
                }
            }
        }
        controller.notice?.let { Detail(it) }
        // From the second attempt on, the button reads as a retry.
        PrimaryButton(stringResource(if (state.attempt > 1) R.string.verify_again_77d48 else R.string.verify_recovery_4069d)) {
            // The index-to-text map is built before the fields are cleared on the next line, so
            // verifyBackup receives the typed words, not empty ones.
            controller.verifyBackup(inputs.associate { (index, input) -> index to input.text })
            inputs.forEach { it.second.clearRecoveryInput() }
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        TextButton({ controller.returnToBackupWords() }, content = ComposableSingletonsRalnoTorWalletLabKt.showAllWordsAgainLabel)
        TextButton({ controller.skipBackupForNow() }, content = ComposableSingletonsRalnoTorWalletLabKt.finishLaterLabel)
    }
}

@Composable
internal fun RestoreScreen(controller: WalletSetupController, authenticator: WalletAuthenticator, state: WalletLabState.Restore) {
    // Plain remember: after recreation the phrase goes back to hidden.
    var showWords by remember { mutableStateOf(false) }
    val input = rememberRecoveryInput()
    ScreenTitle(stringResource(R.string.restore_wallet_692e9), stringResource(R.string.enter_your_english_words_in_the_b420a))
    Detail(stringResource(R.string.enter_the_phrase_only_inside_this_94837))
    WordCountChips(controller)
    RecoveryInputPrivacy {
        RecoverySecretInput(input, stringResource(R.string.recovery_phrase_434f2), showWords = showWords)
    }
    TextButton({ showWords = !showWords }) {
        Text(stringResource(if (showWords) R.string.hide_words_798ef else R.string.show_words_55d69))
    }
    // protectionError decides whether the error appears inside the protection help, with its
    // settings hints, or as a plain detail line.
    state.error?.let { error ->
        if (state.protectionError) WalletProtectionHelp(authenticator, actionNotice = error) else Detail(error)
    }
    PrimaryButton(stringResource(R.string.restore_and_protect_49318)) {
        // The controller takes the copy and wipes it; the field is cleared at once.
        val words = CharArray(input.text.length) { input.text[it] }
        input.clearRecoveryInput()
        controller.restoreWallet(words, authenticator)
    }
    SecondaryButton(stringResource(R.string.back_7cead)) { controller.cancelSetup() }
}

@Composable
internal fun LockedScreen(controller: WalletSetupController, authenticator: WalletAuthenticator, transfers: WalletTransferController) {
    // The authenticator is passed as the host, so the switcher appears only when the authenticator
    // is also a WalletProfileHost.
    ProfileSwitcher(authenticator, controller, transfers)
    ScreenTitle(stringResource(R.string.welcome_back_b1298), stringResource(R.string.unlock_your_wallet_on_this_phone_b6c57))
    Detail(stringResource(R.string.your_recovery_phrase_is_encrypted_f5fe6))
    controller.notice?.let { Detail(it) }
    WalletProtectionHelp(authenticator)
    PrimaryButton(stringResource(R.string.unlock_wallet_2019b)) { controller.unlockExistingVault(authenticator) }
}

/**
 * Shows a spinner and the state's localized message; a cancel button is offered only when host is
 * a WalletProtectionHost.
 */
@Composable
internal fun BusyScreen(host: Any, state: WalletLabState.Busy) {
    Column(Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        CircularProgressIndicator(color = navy)
        Text(state.message.localized(), color = deepNavy)
        (host as? WalletProtectionHost)?.let { protection ->
            TextButton({ protection.cancelWalletConfirmation() }, content = ComposableSingletonsRalnoTorWalletLabKt.cancelConfirmationLabel)
        }
    }
}
