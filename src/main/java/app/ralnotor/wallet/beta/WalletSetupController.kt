/*
 * Runs the wallet create, restore, unlock and backup-check flow as a state machine whose current
 * WalletLabState and notice are Compose state for the UI to observe. Each action that needs device
 * confirmation does the same steps in order: it refuses while a request is pending, checks the
 * vault, prepares a cipher, opens a request id on the gate, shows Busy and calls the
 * authenticator. Its callbacks act only when the gate's complete accepts that id, and they then
 * hand the authenticated cipher to a finish step that encrypts or decrypts the vault, writes
 * public metadata and picks the next state. The recovery phrase is held only in mnemonicSession or
 * pendingRestoreMnemonic, and clearSensitiveSession wipes both on lock, cancel, backgrounding,
 * settings and close.
 */
package app.ralnotor.wallet.beta

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.CharBuffer
import java.security.SecureRandom
import javax.crypto.Cipher

/**
 * Packs a string resource id and its format arguments into a WalletText; for example restore
 * passes mnemonicWords so the message can name the expected count.
 */
private fun Int.walletText(vararg arguments: Any): WalletText = WalletText(this, arguments.toList())

/**
 * walletAlreadyAdded is asked with a derived address before a wallet is stored, and
 * onSetupCancelled fires only when a cancel leaves no vault behind.
 */
internal class WalletSetupController(
    private val vault: AndroidEntropyVault,
    private val metadataStore: WalletPublicMetadataStore,
    private val walletCore: WalletCoreContract,
    private val entropySource: SecureEntropySource,
    private val secureRandom: SecureRandom = SecureRandom(),
    private val onStateWillChange: () -> Unit = {},
    private val walletAlreadyAdded: (String) -> Boolean = { false },
    private val onSetupCancelled: () -> Unit = {}
) : AutoCloseable {
    // Written only through setState, so the onStateWillChange hook runs before every real change.
    private var currentState: WalletLabState by mutableStateOf(initialState())
    val state: WalletLabState
        get() = currentState
    // Message shown alongside the state; most user actions reset it to null before moving on.
    var notice: WalletText? by mutableStateOf(null)
        private set
    // Phrase length used by create and by the restore word-count check; it changes only while in
    // Safety or Restore.
    var mnemonicWords by mutableStateOf(TronWalletSpec.MNEMONIC_WORDS)
        private set
    private val authentication = AuthenticationGate()
    // Holds the phrase after create or reveal so it can be shown and checked; it is closed and
    // dropped once the backup step ends.
    private var mnemonicSession: MnemonicSession? = null
    // The caller's restore array, kept from restoreWallet until finishRestore takes it; the
    // controller zeroes it on every path that discards it.
    private var pendingRestoreMnemonic: CharArray? = null
    // The setup screen to return to after protection settings, or null when no return is due.
    private var settingsReturnState: WalletLabState? = null

    fun selectMnemonicWords(words: Int) {
        // The require runs first, so an unsupported count throws IllegalArgumentException even
        // when the call would otherwise be ignored.
        require(words in TronWalletSpec.SUPPORTED_MNEMONIC_WORDS)
        if (authentication.isPending) return
        if (state == WalletLabState.Safety || state is WalletLabState.Restore) {
            mnemonicWords = words
            // Replacing Restore with a fresh Restore() drops any message that was shown for the
            // old word count.
            if (state is WalletLabState.Restore) setState(WalletLabState.Restore())
        }
    }

    fun startCreate() {
        notice = null
        setState(
            if (vault.hasVault()) WalletLabState.Error(R.string.a_protected_wallet_already_exists_on_16fe9.walletText())
            else WalletLabState.Safety
        )
    }

    fun startRestore() {
        notice = null
        setState(
            if (vault.hasVault()) WalletLabState.Error(R.string.remove_only_the_wallet_lab_vault_fa777.walletText())
            else WalletLabState.Restore()
        )
    }

    // Unlike lockWallet, this also reports a cancel to the host when no vault exists.
    fun cancelSetup() {
        authentication.cancel()
        clearSensitiveSession()
        notice = null
        setState(initialState())
        if (!vault.hasVault()) onSetupCancelled()
    }

    fun createWallet(authenticator: WalletAuthenticator) {
        if (authentication.isPending) return
        if (vault.hasVault()) {
            setState(WalletLabState.Error(R.string.a_protected_wallet_already_exists_on_16fe9.walletText()))
            return
        }
        val status = vault.protectionStatus()
        if (!status.canAttempt) {
            notice = status.message
            setState(WalletLabState.Safety)
            return
        }
        val cipher = runCatching { vault.prepareEncryptionCipher() }.getOrElse {
            notice = R.string.wallet_protection_is_unavailable_on_this_a1035.walletText()
            setState(WalletLabState.Safety)
            return
        }
        // Captured before the prompt so finishCreate uses the length chosen when the request
        // began.
        val wordCount = mnemonicWords
        // A null id means the gate refused a new request; the method then returns with no prompt
        // and no state change.
        val requestId = authentication.begin() ?: return
        // Busy is set before authenticateSafely, so a callback that runs at once still overrides
        // it with its own result state.
        setState(WalletLabState.Busy(R.string.waiting_for_device_confirmation_60fec.walletText()))
        authenticateSafely(
            authenticator,
            WalletAuthenticationRequest(
                cipher = cipher,
                title = R.string.create_ralnotor_wallet_54637.walletText(),
                subtitle = R.string.protect_the_new_recovery_phrase_on_2405f.walletText(),
                onSuccess = { authenticated ->
                    if (authentication.complete(requestId)) finishCreate(authenticated, wordCount)
                },
                onFailure = { message ->
                    if (authentication.complete(requestId)) {
                        notice = message
                        setState(WalletLabState.Safety)
                    }
                }
            )
        )
    }

    fun revealBackup(authenticator: WalletAuthenticator) {
        if (authentication.isPending) return
        if (!vault.hasVault()) {
            setState(WalletLabState.Error(R.string.the_local_wallet_is_missing_restore_bfa33.walletText()))
            return
        }
        val cipher = runCatching { vault.prepareDecryptionCipher() }.getOrElse {
            setState(WalletLabState.Error(R.string.the_protected_wallet_cannot_be_opened_118cb.walletText()))
            return
        }
        val requestId = authentication.begin() ?: return
        setState(WalletLabState.Busy(R.string.unlocking_recovery_phrase_35df3.walletText()))
        authenticateSafely(
            authenticator,
            WalletAuthenticationRequest(
                cipher = cipher,
                title = R.string.show_recovery_phrase_170f8.walletText(),
                subtitle = R.string.make_sure_nobody_can_see_your_111ba.walletText(),
                onSuccess = { authenticated ->
                    if (authentication.complete(requestId)) finishRevealBackup(authenticated)
                },
                onFailure = { message ->
                    if (authentication.complete(requestId)) {
                        notice = message
                        // readyOrLockedState is the same as initialState, so with a vault still
                        // present this returns to ExistingVaultLocked.
                        setState(readyOrLockedState())
                    }
                }
            )
        )
    }

    fun unlockExistingVault(authenticator: WalletAuthenticator) {
        if (authentication.isPending) return
        // Any failure to prepare the decryption cipher, a missing vault included, ends in the
        // Error state before any request is opened.
        val cipher = try {
            vault.prepareDecryptionCipher()
        } catch (e: Exception) {
            setState(WalletLabState.Error(R.string.could_not_open_this_wallet_restore_82757.walletText()))
            return
        }
        val requestId = authentication.begin() ?: return
        setState(WalletLabState.Busy(R.string.unlocking_your_wallet_cc068.walletText()))
        authenticateSafely(
            authenticator,
            WalletAuthenticationRequest(
                cipher = cipher,
                title = R.string.unlock_ralnotor_24b44.walletText(),
                subtitle = R.string.open_your_wallet_on_this_phone_b7e99.walletText(),
                onSuccess = { authenticated ->
                    if (authentication.complete(requestId)) finishUnlock(authenticated)
                },
                onFailure = { message ->
                    if (authentication.complete(requestId)) {
                        notice = message
                        setState(WalletLabState.ExistingVaultLocked)
                    }
                }
            )
        )
    }

    private fun finishUnlock(cipher: Cipher) {
        try {
            // use closes the decrypted entropy once the descriptor is derived, whether derivation
            // succeeds or throws.
            val descriptor = vault.decryptAuthenticated(cipher).use(walletCore::deriveTronDescriptor)
            val metadata = metadataStore.read()
            // The stored verified flag is kept only when the stored descriptor equals the derived
            // one; with no metadata, or with metadata for another wallet, it becomes false and is
            // saved that way.
            val verified = metadata?.descriptor == descriptor && metadata.backupVerified
            metadataStore.save(descriptor, verified)
            notice = null
            setState(WalletLabState.Ready(descriptor, verified))
        } catch (e: Exception) {
            setState(WalletLabState.Error(R.string.could_not_unlock_this_wallet_12587.walletText()))
        }
    }

    fun lockWallet() {
        authentication.cancel()
        clearSensitiveSession()
        notice = null
        setState(initialState())
    }

    // The controller owns mnemonic from this call on: each early return zeroes it, and otherwise
    // it moves into pendingRestoreMnemonic.
    fun restoreWallet(mnemonic: CharArray, authenticator: WalletAuthenticator) {
        // CharBuffer.wrap shares the array without copying, so the count check reads the caller's
        // characters directly.
        val buffer = CharBuffer.wrap(mnemonic)
        if (authentication.isPending) {
            mnemonic.fill('\u0000')
            return
        }
        if (vault.hasVault()) {
            mnemonic.fill('\u0000')
            setState(WalletLabState.Error(R.string.a_protected_wallet_already_exists_on_16fe9.walletText()))
            return
        }
        // For example, 12 typed words while 24 are selected stay in Restore with a message that
        // names 24.
        if (recoveryWordCount(buffer) != mnemonicWords) {
            mnemonic.fill('\u0000')
            setState(
                WalletLabState.Restore(
                    R.string.enter_all_words_or_select_the_4535f.walletText(mnemonicWords)
                )
            )
            return
        }
        val status = vault.protectionStatus()
        if (!status.canAttempt) {
            mnemonic.fill('\u0000')
            setState(WalletLabState.Restore(status.message, protectionError = true))
            return
        }
        val cipher = runCatching { vault.prepareEncryptionCipher() }.getOrElse {
            mnemonic.fill('\u0000')
            setState(
                WalletLabState.Restore(
                    R.string.wallet_protection_is_unavailable_on_this_a1035.walletText(),
                    protectionError = true
                )
            )
            return
        }
        // A phrase left over from an earlier request is wiped before the new one replaces it.
        pendingRestoreMnemonic?.fill('\u0000')
        pendingRestoreMnemonic = mnemonic
        // If the gate refuses, clearSensitiveSession wipes the phrase that was just stored in the
        // field.
        val requestId = authentication.begin() ?: run {
            clearSensitiveSession()
            return
        }
        setState(WalletLabState.Busy(R.string.waiting_for_device_confirmation_60fec.walletText()))
        authenticateSafely(
            authenticator,
            WalletAuthenticationRequest(
                cipher = cipher,
                title = R.string.restore_ralnotor_wallet_e6bab.walletText(),
                subtitle = R.string.encrypt_the_recovery_phrase_on_this_35468.walletText(),
                onSuccess = { authenticated ->
                    if (authentication.complete(requestId)) finishRestore(authenticated)
                },
                onFailure = { message ->
                    if (authentication.complete(requestId)) {
                        // On failure the held phrase is wiped, so the user must type it again.
                        pendingRestoreMnemonic?.fill('\u0000')
                        pendingRestoreMnemonic = null
                        setState(WalletLabState.Restore(message, protectionError = true))
                    }
                }
            )
        )
    }

    // Gives an empty list when there is no session, for example after verification or a lock.
    fun backupWordsForDisplay(): List<String> = mnemonicSession?.displayWords().orEmpty()

    fun beginBackupVerification() {
        // Acts only from BackupWords; a call from any other state does nothing.
        val current = state as? WalletLabState.BackupWords ?: return
        val session = mnemonicSession ?: error("Recovery phrase is not available")
        // Word indices are drawn with secureRandom from the session's word count, and the attempt
        // counter starts at 1.
        val challenge = BackupChallenge.generate(secureRandom, session.wordCount)
        setState(
            WalletLabState.VerifyBackup(
                descriptor = current.descriptor,
                wordIndices = challenge.wordIndices,
                attempt = 1,
                backupPreviouslyVerified = current.backupPreviouslyVerified
            )
        )
    }

    fun returnToBackupWords() {
        val current = state as? WalletLabState.VerifyBackup ?: return
        // Going back keeps the same session, so the words can be shown again without a new
        // authentication.
        setState(WalletLabState.BackupWords(current.descriptor, current.backupPreviouslyVerified))
    }

    // answers maps challenged word indices to what the user typed; the check needs every
    // challenged index.
    fun verifyBackup(answers: Map<Int, CharSequence>) {
        val challenge = state as? WalletLabState.VerifyBackup ?: return
        val session = mnemonicSession
        if (session == null) {
            setState(readyOrLockedState())
            return
        }
        val verified = challenge.wordIndices.all { challengeIndex ->
            val answer = answers[challengeIndex] ?: return@all false
            session.matches(challengeIndex, answer)
        }
        if (!verified) {
            notice = R.string.one_or_more_words_do_not_d57af.walletText()
            // A failed check keeps the same indices and adds one to attempt, for example 1 to 2.
            setState(challenge.copy(attempt = challenge.attempt + 1))
            return
        }
        metadataStore.markBackupVerified()
        // The phrase is wiped as soon as the backup is marked verified, so it can no longer be
        // shown.
        clearSensitiveSession()
        notice = R.string.recovery_phrase_verified_6c76a.walletText()
        setState(WalletLabState.Ready(challenge.descriptor, backupVerified = true))
    }

    fun skipBackupForNow() {
        // The pair holds the descriptor and whether the backup had been verified before; any other
        // state makes the skip do nothing.
        val current = when (val value = state) {
            is WalletLabState.BackupWords -> value.descriptor to value.backupPreviouslyVerified
            is WalletLabState.VerifyBackup -> value.descriptor to value.backupPreviouslyVerified
            else -> return
        }
        clearSensitiveSession()
        // The warning appears only when the backup was never verified.
        notice = if (current.second) null else R.string.backup_skipped_losing_this_device_can_f8bc8.walletText()
        setState(WalletLabState.Ready(current.first, backupVerified = current.second))
    }

    fun returnFromError() {
        notice = null
        setState(initialState())
    }

    // Maps the screen saved in settingsReturnState to a route name for that setup screen; it is
    // null once afterProtectionSettings clears the saved state.
    internal val protectionSettingsRoute: String?
        get() = when (settingsReturnState) {
            WalletLabState.Safety -> "create"
            is WalletLabState.Restore -> "import"
            else -> null
        }

    internal fun beforeProtectionSettings() {
        // Restore is saved as a fresh Restore(), so its message and protection error are dropped.
        settingsReturnState = when (state) {
            WalletLabState.Safety -> WalletLabState.Safety
            is WalletLabState.Restore -> WalletLabState.Restore()
            else -> null
        }
        clearSensitiveSession()
        setState(initialState())
    }

    internal fun afterProtectionSettings() {
        // The saved screen comes back only if no vault appeared meanwhile; with a vault the
        // controller stays in its initial state.
        if (!vault.hasVault()) settingsReturnState?.let(::setState)
        settingsReturnState = null
        notice = null
    }

    fun onAppBackgrounded() {
        // Ignored while a request is pending, so a phrase waiting in pendingRestoreMnemonic
        // survives the system prompt.
        if (authentication.isPending) return
        clearSensitiveSession()
        setState(initialState())
    }

    override fun close() {
        authentication.close()
        clearSensitiveSession()
    }

    // An exception from authenticate goes through the request's own onFailure, which still
    // completes the request id on the gate before showing the message.
    private fun authenticateSafely(
        authenticator: WalletAuthenticator,
        request: WalletAuthenticationRequest
    ) {
        try {
            authenticator.authenticate(request)
        } catch (e: Exception) {
            request.onFailure(R.string.device_confirmation_is_unavailable_4d97e.walletText())
        }
    }

    // The steps run in this order: generate entropy, derive the wallet, reject a duplicate
    // address, encrypt into the vault, then save metadata.
    private fun finishCreate(authenticatedCipher: Cipher, words: Int) {
        var entropy: SensitiveEntropy? = null
        var created: CreatedWallet? = null
        try {
            entropy = entropySource.generate(words)
            created = walletCore.createTronWallet(entropy)
            // A duplicate address throws IllegalStateException before the vault is written, so the
            // catch below picks the message for a setup that did not complete.
            check(!walletAlreadyAdded(created.descriptor.address)) { "Wallet already added" }
            vault.encryptAuthenticated(authenticatedCipher, entropy)
            metadataStore.save(created.descriptor, backupVerified = false)
            mnemonicSession = MnemonicSession(created.mnemonic)
            // The session now holds the phrase, so it is no longer wiped on later failures.
            created = null
            notice = null
            // Metadata is read back after saving, and the BackupWords screen uses the descriptor
            // that was read rather than the one in memory.
            val metadata = checkNotNull(metadataStore.read())
            setState(WalletLabState.BackupWords(metadata.descriptor, backupPreviouslyVerified = false))
        } catch (e: Throwable) {
            entropy?.close()
            created?.mnemonic?.fill('\u0000')
            setState(
                if (vault.hasVault()) {
                    WalletLabState.Error(R.string.the_wallet_was_protected_but_setup_44e73.walletText())
                } else {
                    WalletLabState.Error(R.string.wallet_creation_did_not_complete_no_ea626.walletText())
                }
            )
        }
    }

    private fun finishRevealBackup(authenticatedCipher: Cipher) {
        var entropy: SensitiveEntropy? = null
        var created: CreatedWallet? = null
        try {
            // Two variables track the same object so the catch can close the decrypted entropy
            // only while it is still open.
            val decrypted = vault.decryptAuthenticated(authenticatedCipher)
            entropy = decrypted
            created = walletCore.createTronWallet(decrypted)
            // The entropy is closed as soon as the phrase is derived, and entropy is set to null
            // so the catch never closes it twice.
            decrypted.close()
            entropy = null
            var metadata = metadataStore.read()
            // Missing or mismatched metadata is rewritten for this wallet with verified set to
            // false, and then read back.
            if (metadata == null || metadata.descriptor != created.descriptor) {
                metadataStore.save(created.descriptor, backupVerified = false)
                metadata = checkNotNull(metadataStore.read())
            }
            // An earlier session is closed before the new one replaces it.
            mnemonicSession?.close()
            mnemonicSession = MnemonicSession(created.mnemonic)
            // The session now holds the phrase, so it is no longer wiped on later failures.
            created = null
            notice = null
            setState(
                WalletLabState.BackupWords(
                    descriptor = metadata.descriptor,
                    backupPreviouslyVerified = metadata.backupVerified
                )
            )
        } catch (e: Throwable) {
            entropy?.close()
            created?.mnemonic?.fill('\u0000')
            setState(WalletLabState.Error(R.string.the_protected_wallet_cannot_be_opened_118cb.walletText()))
        }
    }

    private fun finishRestore(authenticatedCipher: Cipher) {
        val mnemonic = pendingRestoreMnemonic ?: run {
            setState(
                WalletLabState.Restore(R.string.recovery_phrase_session_expired_enter_it_10dcb.walletText())
            )
            return
        }
        // The field is cleared before any work, so the finally below is the only place that wipes
        // this array.
        pendingRestoreMnemonic = null
        try {
            val restored = try {
                walletCore.restoreTronWallet(mnemonic)
            } catch (e: IllegalArgumentException) {
                setState(
                    WalletLabState.Restore(
                        R.string.these_words_do_not_form_a_482a2.walletText(mnemonicWords)
                    )
                )
                return
            } catch (e: Throwable) {
                setState(
                    WalletLabState.Restore(R.string.the_recovery_phrase_could_not_be_353e1.walletText())
                )
                return
            }
            try {
                // A wallet that is already added has its entropy closed, and nothing is written to
                // the vault or metadata.
                if (walletAlreadyAdded(restored.descriptor.address)) {
                    restored.entropy.close()
                    setState(
                        WalletLabState.Restore(
                            R.string.this_wallet_is_already_added_switch_47f04.walletText()
                        )
                    )
                } else {
                    vault.encryptAuthenticated(authenticatedCipher, restored.entropy)
                    // A restored wallet is saved as backup verified, because the user has just
                    // typed its phrase.
                    metadataStore.save(restored.descriptor, backupVerified = true)
                    notice = R.string.wallet_restored_and_protected_on_this_4cd27.walletText()
                    setState(WalletLabState.Ready(restored.descriptor, backupVerified = true))
                }
            } catch (e: Throwable) {
                restored.entropy.close()
                setState(
                    if (vault.hasVault()) {
                        WalletLabState.Error(R.string.the_wallet_was_protected_but_setup_5b0b2.walletText())
                    } else {
                        WalletLabState.Restore(R.string.wallet_protection_did_not_complete_enter_3de54.walletText())
                    }
                )
            }
        } finally {
            // Runs on every path, the early returns included, so the caller's phrase never stays
            // in memory.
            mnemonic.fill('\u0000')
        }
    }

    // With a vault the controller opens locked; without one it opens on Welcome.
    private fun initialState(): WalletLabState =
        if (vault.hasVault()) WalletLabState.ExistingVaultLocked else WalletLabState.Welcome

    private fun readyOrLockedState(): WalletLabState = initialState()

    private fun clearSensitiveSession() {
        mnemonicSession?.close()
        mnemonicSession = null
        pendingRestoreMnemonic?.fill('\u0000')
        pendingRestoreMnemonic = null
    }

    private fun setState(next: WalletLabState) {
        // A state equal to the current one neither calls onStateWillChange nor writes the Compose
        // state.
        if (next != currentState) {
            onStateWillChange()
            currentState = next
        }
    }
}
