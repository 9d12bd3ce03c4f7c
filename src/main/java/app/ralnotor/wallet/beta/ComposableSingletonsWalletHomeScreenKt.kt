package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared button, title and label contents used by the wallet home screen.
object `ComposableSingletons$WalletHomeScreenKt` {

    /**
     * Literal text, not a string resource, so it stays the same in every locale. These vals are
     * built once and every call site gets the same lambda instance. The RowScope receiver matches
     * the content slot of Material3 buttons.
     */
    internal val `lambda$1788279064`: @Composable RowScope.() -> Unit = {
        Text(text = "walletsite.example", color = navy, fontSize = 18.sp)
    }

    internal val `lambda$-1120160213`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.about_ralnotor_5faf6), color = navy)
    }

    /**
     * Same cancel string as the lambdas at 46 and 78, so one resource edit changes all three
     * buttons.
     */
    internal val `lambda$-1701417907`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel_c0774))
    }

    /**
     * No receiver, so this fits slots typed () -> Unit, such as a dialog title or a field label,
     * not button content.
     */
    internal val `lambda$-1303186264`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.payment_qr_choose_asset))
    }

    internal val `lambda$354434140`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.recipient_address_4f076))
    }

    internal val `lambda$870232295`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.paste_9f61e), fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$34450367`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.scan_address_qr_035d6), color = navy)
    }

    internal val `lambda$-1198618838`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.continue_to_review_de5e5))
    }

    internal val `lambda$-909799448`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel_c0774))
    }

    internal val `lambda$229796163`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.review_saved_transfer_results_9f7d2))
    }

    internal val `lambda$-1669506983`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.back_31178), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$433648762`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.copy_id_69c52), fontSize = 12.sp)
    }

    /**
     * Literal text, never translated; the arrow is part of the label.
     */
    internal val `lambda$-989439517`: @Composable RowScope.() -> Unit = {
        Text(text = "TRONSCAN ↗", fontSize = 12.sp)
    }

    internal val `lambda$-179517602`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.require_resolution_before_sending_373b9), fontSize = 12.sp)
    }

    internal val `lambda$1398735637`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.keep_in_history_and_continue_ea223), fontSize = 12.sp)
    }

    /**
     * Same text as the lambda at 70 but at default size, so changing one size leaves the other as
     * is.
     */
    internal val `lambda$-1997739543`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.keep_in_history_and_continue_ea223))
    }

    internal val `lambda$892036075`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel_c0774))
    }

    internal val `lambda$532542182`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.retry_sending_dd425), fontSize = 12.sp)
    }
}
