/*
 * Shows a button labelled with the active wallet's name, which opens a dialog listing the host's
 * wallet profiles and leads on to create, import, rename and remove dialogs. One saveable string,
 * mode, decides which dialog is open: "wallets" for the list, "create", "import" or "rename" for
 * the name dialog, "remove" for confirmation, and empty for none. The host supplies the profiles,
 * the current id and an optional notice, and it performs every change. Each confirming action
 * clears mode before calling the host. The name dialogs share nameText, which the button that
 * opens them fills in first.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun WalletProfileSwitcher(host: WalletProfileHost, enabled: Boolean) {
    val resources = LocalResources.current
    // mode and nameText are saved across recreation. checked is only remembered, and the remove
    // button sets it back to false each time the dialog opens.
    var mode by rememberSaveable { mutableStateOf("") }
    var nameText by rememberSaveable { mutableStateOf("") }
    val checked = remember { mutableStateOf(false) }
    // current is null when no profile's id matches walletProfileId. The button then shows a
    // generic label, and the remove dialog does not ask for the checkbox.
    val current = host.walletProfiles.firstOrNull { it.id == host.walletProfileId }
    TextButton({ mode = "wallets" }, enabled = enabled) {
        Text(
            "${current?.name ?: resources.getString(R.string.wallet_77b26)}  ▾",
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    // The host's notice appears under the button whatever dialog is open.
    host.profileNotice?.let { Detail(it) }
    // Dismissing the dialog or pressing close sets mode to empty, which hides the whole list.
    if (mode == "wallets") AlertDialog({ mode = "" }, {
        TextButton({ mode = "" }) {
            Text(resources.getString(R.string.close_d7cf5))
        }
    }, title = { Text(resources.getString(R.string.your_wallets_9eb35)) }, text = {
        Column(
            Modifier
                .heightIn(max = 390.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            host.walletProfiles.forEach {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = enabled) {
                            // The list closes first, then the host switches to the tapped wallet.
                            mode = ""
                            host.selectWallet(it.id)
                        }
                        .padding(vertical = 6.dp)
                ) {
                    Text(
                        "${it.name}${if (it.id == host.walletProfileId) "  ✓" else ""}",
                        color = deepNavy,
                        fontWeight = FontWeight.SemiBold
                    )
                    // A known address is shortened to its first 7 and last 6 characters, so a
                    // 42-character address shows 13 characters around an ellipsis. With no
                    // address, the text depends on whether the wallet is protected.
                    Detail(
                        it.address?.let { address -> "${address.take(7)}…${address.takeLast(6)}" }
                            ?: resources.getString(
                                if (it.protected) {
                                    R.string.unlock_to_view_address_a9a0c
                                } else {
                                    R.string.not_set_up_daa31
                                }
                            )
                    )
                }
            }
            HorizontalDivider()
            WalletProtectionHelp(host)
            TextButton(
                {
                    // The suggested name is numbered one past the current count, so with 3 wallets
                    // it uses "4". Create and import are both disabled once 20 wallets exist.
                    nameText = resources.getString(
                        R.string.wallet_70cab,
                        (host.walletProfiles.size + 1).toString()
                    )
                    mode = "create"
                },
                enabled = enabled && host.walletProfiles.size < 20
            ) {
                Text(resources.getString(R.string.create_wallet_5f4e1))
            }
            TextButton(
                {
                    nameText = resources.getString(
                        R.string.wallet_70cab,
                        (host.walletProfiles.size + 1).toString()
                    )
                    mode = "import"
                },
                enabled = enabled && host.walletProfiles.size < 20
            ) {
                Text(resources.getString(R.string.import_wallet_091f6))
            }
            TextButton(
                {
                    // Rename starts from the current name. With no current wallet it starts empty,
                    // which keeps the confirm button disabled until a name is typed.
                    nameText = current?.name ?: ""
                    mode = "rename"
                },
                enabled = enabled
            ) {
                Text(resources.getString(R.string.rename_current_wallet_7b669))
            }
            TextButton(
                {
                    checked.value = false
                    mode = "remove"
                },
                enabled = enabled
            ) {
                Text(
                    resources.getString(R.string.remove_current_wallet_f8231),
                    color = danger
                )
            }
        }
    })
    // One dialog serves create, import and rename. Its cancel button goes back to the wallet list
    // rather than closing everything.
    if (mode in setOf("create", "import", "rename")) AlertDialog({ mode = "" }, {
        TextButton(
            {
                // The action is copied before mode is cleared, because the branch below still
                // needs it after the reset.
                val action = mode
                mode = ""
                if (action ==
                    "rename"
                ) {
                    host.renameWallet(nameText)
                } else {
                    // The second argument is true only for import, so create and import share one
                    // host call.
                    host.addWallet(nameText, action == "import")
                }
            },
            enabled = enabled && nameText.trim().isNotEmpty()
        ) {
            // The confirm label is read while the dialog is still open, so rename shows save and
            // the other two modes show continue.
            Text(
                resources.getString(
                    if (mode == "rename") {
                        R.string.save_c1db8
                    } else {
                        R.string.continue_25ad2
                    }
                )
            )
        }
    }, dismissButton = { TextButton({ mode = "wallets" }) { Text(resources.getString(R.string.cancel_c0774)) } }, title = {
        Text(
            resources.getString(
                when (mode) {
                    "create" -> R.string.create_wallet_5f4e1
                    "import" -> R.string.import_wallet_091f6
                    else -> R.string.rename_wallet_9abbc
                }
            )
        )
    }, text = {
        Column {
            // An edit that breaks either rule is rejected whole, not cut down. Pasting 40
            // characters leaves the field as it was.
            OutlinedTextField(
                nameText,
                { value ->
                    // Names are capped at 32 characters and may not contain control characters
                    if (value.length <= 32 && value.none(Char::isISOControl))
                        nameText = value
                },
                label = { Text(resources.getString(R.string.wallet_name_88f2a)) },
                singleLine = true
            )
            // Protection help appears only when adding a wallet, not when renaming.
            if (mode != "rename") WalletProtectionHelp(host)
        }
    })
    // Remove is enabled when the box is ticked, when there is no current wallet, or when the
    // current wallet is not protected. An unprotected wallet can therefore be removed without
    // ticking.
    if (mode == "remove") AlertDialog({ mode = "" }, {
        TextButton(
            {
                mode = ""
                host.removeWallet()
            },
            enabled =
            enabled && (checked.value || current == null || !current.protected)
        ) {
            Text(resources.getString(R.string.remove_9469a), color = danger)
        }
    }, dismissButton = { TextButton({ mode = "" }) { Text(resources.getString(R.string.cancel_c0774)) } }, title = {
        Text(
            resources.getString(
                R.string.remove_6b1d4,
                current?.name ?: resources.getString(R.string.wallet_63a45)
            )
        )
    }, text = {
        Column {
            Text(resources.getString(R.string.this_removes_its_keys_from_this_1c139))
            // The whole row ticks the box, so the sentence can be tapped too.
            Row(Modifier.toggleable(checked.value) { checked.value = it }, verticalAlignment = Alignment.Top) {
                // The checkbox has no click handler of its own, so each tap is handled once by the
                // row's toggleable.
                Checkbox(checked.value, null)
                Text(
                    resources.getString(R.string.i_have_saved_this_wallet_s_03ee5),
                    Modifier.padding(top = 12.dp)
                )
            }
            // Protection help is added only when the wallet being removed is protected.
            if (current?.protected == true) {
                WalletProtectionHelp(host)
            }
        }
    })
}
