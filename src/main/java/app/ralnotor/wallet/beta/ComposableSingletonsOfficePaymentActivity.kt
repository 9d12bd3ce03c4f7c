/*
 * Holds shared Compose content blocks for the office payment screens. Each one shows a single
 * `Text` whose string is read with `stringResource`, so the label follows the current locale and
 * configuration every time it recomposes. Entries with a `RowScope` receiver fit row-shaped slots
 * such as Material3 button content. Entries without a receiver fit plain slots such as titles,
 * field labels or tab text. None of the lambdas captures state, so one instance per field serves
 * every caller.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Every field is an internal `var`. Code elsewhere in the module can replace a label, and the
 * change then reaches every call site that reads that field.
 */
object ComposableSingletonsOfficePaymentActivity {
  /**
   * The `office_back` label appears here and again at `backLabel2`. Each is a separate
   * field, so editing one leaves the other as it is.
   */
  internal var backLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_back)) }

  internal var readLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_read)) }

  internal var switchAccountLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_switch_account)) }

  internal var diditCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_didit_cancel)) }

  internal var diditConfirmLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_didit_confirm)) }

  internal var diditConsentTitle: @Composable () -> Unit = { Text(stringResource(R.string.office_didit_consent_title)) }

  internal var backLabel2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_back)) }

  internal var recipientLabel: @Composable () -> Unit = { Text(stringResource(R.string.office_recipient)) }

  internal var amountLabel: @Composable () -> Unit = { Text(stringResource(R.string.office_amount)) }

  internal var quoteLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_quote)) }

  internal var signOutLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_sign_out)) }

  internal var refreshLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_refresh)) }

  internal var scanLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_scan)) }

  /**
   * The same `office_new_qr` text also backs `newQrLabel2` and `newQrLabel3`.
   * Changing the wording in the string resource updates all three fields.
   */
  internal var newQrLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_new_qr)) }

  internal var switchProfileLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_switch_profile)) }

  /**
   * Shares `qrp_sign_in_existing` with `signInExistingLabel2`. The two fields are separate instances
   * with the same text.
   */
  internal var signInExistingLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_sign_in_existing)) }

  internal var checkStatusLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_check_status)) }

  internal var copyDeviceCodeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.paynara_thb_copy_code)) }

  internal var deviceRequestLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.paynara_thb_device_request)) }

  internal var editQuoteLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_edit_quote)) }

  internal var newQrLabel2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_new_qr)) }

  /**
   * Uses `cancel_c0774` rather than an `office_` or `qrp_` key. Keep that key in the resources,
   * because removing it breaks this reference at compile time.
   */
  internal var cancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel_c0774)) }

  internal var rotateDescriptionLabel: @Composable () -> Unit = { Text(stringResource(R.string.qrp_rotate_description)) }

  internal var pasteLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_paste)) }

  internal var restoreRetryLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_restore_retry)) }

  internal var userIdLabel: @Composable () -> Unit = { Text(stringResource(R.string.qrp_user_id)) }

  internal var loginOfficePhoneLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_login_office_phone)) }

  internal var recoverAccountLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_recover_account)) }

  internal var exactAmountsLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_exact_amounts)) }

  internal var recoverPasskeyLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_recover_passkey)) }

  internal var signInExistingLabel2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_sign_in_existing)) }

  internal var checkStatusLabel2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_check_status)) }

  internal var payTabLabel: @Composable () -> Unit = { Text(stringResource(R.string.qrp_pay_tab)) }

  internal var historyTabLabel: @Composable () -> Unit = { Text(stringResource(R.string.qrp_history_tab)) }

  internal var newQrLabel3: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_new_qr)) }

  internal var copyRecoveryKitLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_copy_recovery_kit)) }

  internal var recoverySavedLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_recovery_saved)) }

  internal var rotateConfirmLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_rotate_confirm)) }

  /**
   * `qrp_rotate_codes` also feeds `rotateCodesTitle`, which has no receiver. The two types are not
   * interchangeable, so each call site must use the field whose type matches its slot.
   */
  internal var rotateCodesLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_rotate_codes)) }

  internal var rotateCodesTitle: @Composable () -> Unit = { Text(stringResource(R.string.qrp_rotate_codes)) }

  internal var reviewPaymentLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_review_payment)) }

  /**
   * Like every entry above, this only reads a resource and emits text. It holds no click or state
   * logic, so the caller's button supplies the action.
   */
  internal var settingsLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_settings)) }
}
