/*
 * Chooses the wallet screen's page from the setup controller's state, and shares small building
 * blocks with the other screens: a title, a card, muted detail text, full-width buttons and
 * locale-aware time labels. Once the state is Ready, the wallet address becomes the owner that the
 * read controller watches. Changes to the submitted transfers are passed on for that owner, and
 * the notification host is told when the wallet becomes ready. The display currency and the
 * handled notification request live here, outside WalletHome, so they survive WalletHome leaving
 * composition.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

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
    // owner is the Ready wallet's address and null in every other state. Leaving Ready therefore
    // sets it back to null.
    val state = controller.state
    val owner = (state as? WalletLabState.Ready)?.descriptor?.address
    // Balances and history follow the unlocked wallet only.
    LaunchedEffect(owner) { reads.watch(owner) }
    // The effect runs again when either the owner or the submitted transfers change. While locked
    // it does nothing.
    LaunchedEffect(owner, transfers.submitted) {
        if (owner != null) reads.transfersChanged(owner, transfers.submitted)
    }
    // The effect is keyed on the boolean, not the address, so it fires once each time a wallet
    // becomes ready. A change of address while already ready does not fire it again. The cast
    // means only an authenticator that is also a WalletNotificationHost is told.
    LaunchedEffect(owner != null) {
        if (owner != null) (authenticator as? WalletNotificationHost)?.onWalletReady()
    }
    // Display currency for fiat values; nothing stores it, so each wallet screen starts in USD.
    var currency by rememberSaveable { mutableStateOf("USD") }
    // The notification taps WalletHome has handled; kept here, since WalletHome leaves at each lock.
    val handledRequest = rememberSaveable { mutableIntStateOf(0) }
    RalnoTorTheme {
        Surface(Modifier.fillMaxSize(), color = cloud) {
            // The whole page scrolls as one column. imePadding keeps fields above the keyboard,
            // and every page element gets 12dp of spacing.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The when covers each WalletLabState. Error is drawn inline as a title, the
                // localized message and a back button that calls returnFromError.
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
                    is WalletLabState.Ready -> WalletHome(controller, authenticator, reads, transfers, state, currency, handledRequest) { currency = it }
                }
            }
        }
    }
}

/**
 * A large title above a muted subtitle, used as the head of the setup pages.
 */
@Composable
internal fun ScreenTitle(title: String, subtitle: String) {
    Text(title, color = deepNavy, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
    Detail(subtitle)
}

/**
 * A full-width rounded card. Its content runs in a ColumnScope with 8dp between children, which
 * the Paynara cards rely on.
 */
@Composable
internal fun WalletCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(surfaceColor, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
internal fun Detail(text: String) {
    Text(text, color = muted, fontSize = 14.sp, lineHeight = 20.sp)
}

/**
 * Localizes the WalletText, then draws it in the same muted style as the String overload.
 */
@Composable
internal fun Detail(text: WalletText) = Detail(text.localized())

/**
 * The caller's modifier is extended with fillMaxWidth, so the button always spans the width. The
 * Button arguments are positional: onClick, modifier, enabled, shape.
 */
@Composable
internal fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, modifier.fillMaxWidth(), enabled, RoundedCornerShape(16.dp)) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Same layout as PrimaryButton, but outlined and with navy text.
 */
@Composable
internal fun SecondaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick, modifier.fillMaxWidth(), enabled, RoundedCornerShape(16.dp)) {
        Text(text, color = navy, fontWeight = FontWeight.SemiBold)
    }
}

/** Date and time of an epoch-millisecond instant, in the wallet's language. */
@Composable
@ReadOnlyComposable
internal fun timeLabel(time: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, LocalConfiguration.current.locales[0]).format(Date(time))

/** Time of day only, for rows already grouped by date. */
@Composable
@ReadOnlyComposable
internal fun shortTimeLabel(time: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT, LocalConfiguration.current.locales[0]).format(Date(time))
