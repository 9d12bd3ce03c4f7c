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

/**
 * The wallet screen: one page per setup state, and the wallet itself once Ready. The host is the
 * activity; its other roles (scanner, profiles, protection, language, notifications) are read
 * from it by casts, as WalletProtectionHelp does.
 */
@Composable
internal fun RalnoTorWalletLab(
    controller: WalletSetupController,
    authenticator: WalletAuthenticator,
    reads: WalletReadController,
    transfers: WalletTransferController,
) {
    val state = controller.state
    val owner = (state as? WalletLabState.Ready)?.descriptor?.address
    // Balances and history follow the unlocked wallet only.
    LaunchedEffect(owner) { reads.watch(owner) }
    LaunchedEffect(owner, transfers.submitted) {
        if (owner != null) reads.transfersChanged(owner, transfers.submitted)
    }
    LaunchedEffect(owner != null) {
        if (owner != null) (authenticator as? WalletNotificationHost)?.onWalletReady()
    }
    // Display currency for fiat values; nothing stores it, so each wallet screen starts in USD.
    var currency by rememberSaveable { mutableStateOf("USD") }
    RalnoTorTheme {
        Surface(Modifier.fillMaxSize(), color = cloud) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (state) {
                    WalletLabState.Welcome -> WelcomeScreen(controller, authenticator, transfers)
                    WalletLabState.Safety -> SafetyScreen(controller, authenticator)
                    is WalletLabState.BackupWords -> BackupWordsScreen(controller)
                    is WalletLabState.VerifyBackup -> VerifyBackupScreen(controller, state)
                    is WalletLabState.Restore -> RestoreScreen(controller, authenticator, state)
                    WalletLabState.ExistingVaultLocked -> LockedScreen(controller, authenticator, transfers)
                    is WalletLabState.Busy -> BusyScreen(authenticator, state)
                    is WalletLabState.Error -> {
                        ScreenTitle(stringResource(R.string.setup_stopped_91dc2), state.message.localized())
                        PrimaryButton(stringResource(R.string.back_7cead)) { controller.returnFromError() }
                    }
                    is WalletLabState.Ready -> WalletHome(controller, authenticator, reads, transfers, state, currency) { currency = it }
                }
            }
        }
    }
}
