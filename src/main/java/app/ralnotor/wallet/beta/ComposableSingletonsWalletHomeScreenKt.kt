/*
 * Holds each button, title and field label of the wallet home screen as a composable lambda stored
 * in a field, so the same lambda is reused wherever a slot asks for it. Lambdas with a RowScope
 * receiver fit content slots that take RowScope, as button content does. The plain ones fit slots
 * that take a bare composable, such as a title or text field label. Most text comes from string
 * resources.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared button, title and label contents used by the wallet home screen.
object ComposableSingletonsWalletHomeScreenKt {

    /**
     * The text is a fixed literal rather than a string resource, so it stays the same in every
     * locale; it is drawn in navy at 18 sp.
     */
    internal val walletWebsiteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "walletsite.example", color = navy, fontSize = 18.sp)
    }

    internal val aboutLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.about_ralnotor_5faf6), color = navy)
    }

    /**
     * Same cancel string as sendCancelLabel and historyCancelLabel, so one resource edit changes all
     * three buttons.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel_c0774))
    }

    /**
     * With no RowScope receiver, this cannot be passed where RowScope content is required, and the
     * same holds for the other plain lambdas here.
     */
    internal val chooseAssetTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.payment_qr_choose_asset))
    }

    internal val recipientAddressLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.recipient_address_4f076))
    }

    internal val pasteLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.paste_9f61e), fontWeight = FontWeight.SemiBold)
    }

    internal val scanAddressQrLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.scan_address_qr_035d6), color = navy)
    }

    internal val continueToReviewLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.continue_to_review_de5e5))
    }

    internal val sendCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel_c0774))
    }

    internal val reviewSavedTransfersTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.review_saved_transfer_results_9f7d2))
    }

    /**
     * At 16 sp and semibold, this is styled apart from the 12 sp small labels below.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.back_31178), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val copyIdLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.copy_id_69c52), fontSize = 12.sp)
    }

    /**
     * This is a literal with an arrow character and is not localized, unlike its neighbours.
     */
    internal val tronscanLabel: @Composable RowScope.() -> Unit = {
        Text(text = "TRONSCAN ↗", fontSize = 12.sp)
    }

    internal val requireResolutionLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.require_resolution_before_sending_373b9), fontSize = 12.sp)
    }

    internal val keepInHistorySmallLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.keep_in_history_and_continue_ea223), fontSize = 12.sp)
    }

    /**
     * Same text as keepInHistorySmallLabel but at default size, so changing one size leaves the other as
     * is.
     */
    internal val keepInHistoryAndContinueLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.keep_in_history_and_continue_ea223))
    }

    internal val historyCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel_c0774))
    }

    /**
     * The 12 sp size matches copyIdLabel, requireResolutionLabel and keepInHistorySmallLabel, so
     * resizing one leaves the others unchanged.
     */
    internal val retrySendingLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.retry_sending_dd425), fontSize = 12.sp)
    }
}
