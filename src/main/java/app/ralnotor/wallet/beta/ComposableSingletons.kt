/*
 * Holds fixed text content as composable lambdas, each created once when the object is first used.
 * Every caller therefore passes the same instance to a content slot instead of building a new
 * lambda on each recomposition. Lambdas with a RowScope receiver fit slots that lay out their
 * content in a row, and the plain ones fit slots that take a bare composable. Strings come from
 * stringResource, so they are looked up during composition against the current configuration.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Static composable text contents shared by the buttons and fields of the wallet home screen.
internal object ComposableSingletons {

  /**
   * navy is set here and on the scan-address label, while the other labels keep the default color.
   */
  internal val aboutLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.about_ralnotor_5faf6), color = navy)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel_c0774))
  }

  /**
   * With no receiver, this fits only a slot typed as a plain composable, not a row slot.
   */
  internal val chooseAssetTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.payment_qr_choose_asset))
  }

  /**
   * This is a fixed literal rather than a resource, so it stays the same in every locale.
   */
  internal val walletWebsiteLabel: @Composable RowScope.() -> Unit = {
    Text("wallet.example", color = navy, fontSize = 18.sp)
  }

  internal val recipientAddressLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.recipient_address_4f076))
  }

  internal val pasteLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.paste_9f61e), fontWeight = FontWeight.SemiBold)
  }

  internal val keepInHistoryAndContinueLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.keep_in_history_and_continue_ea223))
  }

  internal val scanAddressQrLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.scan_address_qr_035d6), color = navy)
  }

  /**
   * This shows the same cancel string as above but is a separate instance.
   */
  internal val historyCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel_c0774))
  }

  internal val continueToReviewLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.continue_to_review_de5e5))
  }

  internal val sendCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel_c0774))
  }

  internal val reviewSavedTransfersTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.review_saved_transfer_results_9f7d2))
  }

  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.back_31178),
      fontSize = 16.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }

  internal val copyIdLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.copy_id_69c52), fontSize = 12.sp)
  }

  /**
   * This literal, including its arrow glyph, is not localized.
   */
  internal val tronscanLabel: @Composable RowScope.() -> Unit = {
    Text("TRONSCAN ↗", fontSize = 12.sp)
  }

  internal val requireResolutionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.require_resolution_before_sending_373b9), fontSize = 12.sp)
  }

  /**
   * This is the same string as the earlier keep-in-history label, shown at 12 sp to match the
   * smaller action labels that follow.
   */
  internal val keepInHistorySmallLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.keep_in_history_and_continue_ea223), fontSize = 12.sp)
  }

  internal val retrySendingLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.retry_sending_dd425), fontSize = 12.sp)
  }
}
