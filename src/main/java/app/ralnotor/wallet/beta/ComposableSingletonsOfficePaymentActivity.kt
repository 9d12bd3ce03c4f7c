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
   * The `office_back` label appears here and again at `lambdaMinus503740017`. Each is a separate
   * field, so editing one leaves the other as it is.
   */
  internal var lambdaMinus130734813: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_back)) }

  internal var lambda1943638728: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_read)) }

  internal var lambdaMinus21541839: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_switch_account)) }

  internal var lambda1251586627: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_didit_cancel)) }

  internal var lambda1128166004: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_didit_confirm)) }

  internal var lambdaMinus1613401720: @Composable () -> Unit = { Text(stringResource(R.string.office_didit_consent_title)) }

  internal var lambdaMinus503740017: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_back)) }

  internal var lambdaMinus1386761420: @Composable () -> Unit = { Text(stringResource(R.string.office_recipient)) }

  internal var lambda1919458177: @Composable () -> Unit = { Text(stringResource(R.string.office_amount)) }

  internal var lambda713909833: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_quote)) }

  internal var lambda2130989096: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_sign_out)) }

  internal var lambda364886821: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_refresh)) }

  internal var lambdaMinus121481338: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_scan)) }

  /**
   * The same `office_new_qr` text also backs `lambda1402627795` and `lambdaMinus486361777`.
   * Changing the wording in the string resource updates all three fields.
   */
  internal var lambdaMinus255183169: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_new_qr)) }

  internal var lambda560797380: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_switch_profile)) }

  /**
   * Shares `qrp_sign_in_existing` with `lambda244669561`. The two fields are separate instances
   * with the same text.
   */
  internal var lambdaMinus603672: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_sign_in_existing)) }

  internal var lambdaMinus501301166: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_check_status)) }

  internal var lambda1937947141: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.paynara_thb_copy_code)) }

  internal var lambda48545382: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.paynara_thb_device_request)) }

  internal var lambdaMinus1977618213: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_edit_quote)) }

  internal var lambda1402627795: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_new_qr)) }

  /**
   * Uses `cancel_c0774` rather than an `office_` or `qrp_` key. Keep that key in the resources,
   * because removing it breaks this reference at compile time.
   */
  internal var lambda721273628: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel_c0774)) }

  internal var lambdaMinus1620796074: @Composable () -> Unit = { Text(stringResource(R.string.qrp_rotate_description)) }

  internal var lambda1239294114: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_paste)) }

  internal var lambda994679656: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_restore_retry)) }

  internal var lambdaMinus1435143438: @Composable () -> Unit = { Text(stringResource(R.string.qrp_user_id)) }

  internal var lambda1462194951: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_login_office_phone)) }

  internal var lambda1275814965: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_recover_account)) }

  internal var lambdaMinus1989793056: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_exact_amounts)) }

  internal var lambda815830728: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_recover_passkey)) }

  internal var lambda244669561: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_sign_in_existing)) }

  internal var lambda646977488: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_check_status)) }

  internal var lambdaMinus1113484555: @Composable () -> Unit = { Text(stringResource(R.string.qrp_pay_tab)) }

  internal var lambda1057084332: @Composable () -> Unit = { Text(stringResource(R.string.qrp_history_tab)) }

  internal var lambdaMinus486361777: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.office_new_qr)) }

  internal var lambda371351179: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_copy_recovery_kit)) }

  internal var lambda1211197321: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_recovery_saved)) }

  internal var lambda1160221131: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_rotate_confirm)) }

  /**
   * `qrp_rotate_codes` also feeds `lambda962892855`, which has no receiver. The two types are not
   * interchangeable, so each call site must use the field whose type matches its slot.
   */
  internal var lambda737125637: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_rotate_codes)) }

  internal var lambda962892855: @Composable () -> Unit = { Text(stringResource(R.string.qrp_rotate_codes)) }

  internal var lambda891311263: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_review_payment)) }

  /**
   * Like every entry above, this only reads a resource and emits text. It holds no click or state
   * logic, so the caller's button supplies the action.
   */
  internal var lambda2024712063: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.qrp_settings)) }
}
