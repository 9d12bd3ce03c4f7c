/*
 * Opens public web pages in a browser: a transaction, an address, the wallet website and the rate
 * source. Every path goes through openWalletPublicLink. It accepts only https links to a fixed
 * host set, with no user info and no explicit port, and launches them through an ACTION_VIEW
 * intent. When no activity can open the link, or Android refuses to start it, the message goes to
 * onFailure (a long toast by default) and the call returns false.
 */
package app.ralnotor.wallet.beta

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal fun explorer(context: Context, id: String) {
    // The id must be exactly 64 lowercase hex characters; anything else throws
    // IllegalArgumentException before any intent is built.
    require(Regex("[a-f0-9]{64}").matches(id))
    openWalletPublicLink(context, Uri.parse("https://tronscan.org/#/transaction/$id"))
}

internal fun explorerAddress(context: Context, address: String) {
    openWalletPublicLink(
        context,
        Uri.parse("https://tronscan.org/#/address/${TronPublicAddress.canonical(address)}"),
    )
}

internal fun openWalletWebsite(context: Context): Boolean =
    openWalletPublicLink(context, Uri.parse("https://walletvendor.example"))

internal fun openRateSource(context: Context): Boolean =
    openWalletPublicLink(context, Uri.parse("https://www.livecoinwatch.com"))

internal fun openWalletPublicLink(
    context: Context,
    uri: Uri,
    onFailure: (String) -> Unit = { message ->
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    },
): Boolean {
    // A URI that fails this check throws instead of returning false, so onFailure only covers
    // problems with launching the link.
    require(
        uri.scheme == "https" && uri.host in setOf("tronscan.org", "walletvendor.example", "www.livecoinwatch.com") &&
            uri.userInfo == null && uri.port == -1,
    )
    // BROWSABLE limits the match to activities that accept links from a browser. NEW_TASK lets the
    // call work when the context is not an Activity.
    val intent = Intent(Intent.ACTION_VIEW, uri)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
        return true
    } catch (_: ActivityNotFoundException) {
        onFailure(
            WalletLanguages.resources(context)
                .getString(R.string.no_browser_is_available_install_or_9b4ac),
        )
    } catch (_: SecurityException) {
        onFailure(
            WalletLanguages.resources(context)
                .getString(R.string.android_could_not_open_this_link_33776),
        )
    }
    // Reached only after one of the two caught launch failures.
    return false
}
