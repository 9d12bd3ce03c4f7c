@file:JvmName("WalletTextKt")

package app.ralnotor.wallet.beta

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalResources

/**
 * Arguments may themselves be WalletText values. They are resolved together with this text.
 */
fun walletText(@StringRes resource: Int, vararg arguments: Any): WalletText =
    WalletText(resource, arguments.toList())

/**
 * Resolves this text with the resources of the current composition.
 */
@Composable
@ReadOnlyComposable
fun WalletText.localized(): String = resolve(LocalResources.current)
