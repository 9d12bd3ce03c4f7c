/*
 * Holds a string resource id with its format arguments, so the text can be resolved later from
 * plain Resources or inside a composition.
 */
package app.ralnotor.wallet.beta

import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalResources

data class WalletText(
    @param:StringRes val resource: Int,
    val arguments: List<Any> = emptyList(),
) {
    /**
     * Nested WalletText arguments are resolved first with the same resources, and other arguments
     * pass to getString unchanged.
     */
    fun resolve(resources: Resources): String = resources.getString(
        resource,
        *arguments.map { if (it is WalletText) it.resolve(resources) else it }.toTypedArray(),
    )
}

fun walletText(@StringRes resource: Int, vararg arguments: Any): WalletText =
    WalletText(resource, arguments.toList())

/**
 * Resolves this text with the resources of the current composition.
 */
@Composable
@ReadOnlyComposable
fun WalletText.localized(): String = resolve(LocalResources.current)
