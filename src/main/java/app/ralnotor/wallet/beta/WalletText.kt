package app.ralnotor.wallet.beta

import android.content.res.Resources
import androidx.annotation.StringRes

data class WalletText(
    @param:StringRes val resource: Int,
    val arguments: List<Any> = emptyList(),
) {
    /**
     * WalletText arguments are resolved first, recursively, with the same resources.
     */
    fun resolve(resources: Resources): String = resources.getString(
        resource,
        *arguments.map { if (it is WalletText) it.resolve(resources) else it }.toTypedArray(),
    )
}
