package app.ralnotor.wallet.beta

/**
 * Immutable snapshot of the office screen; every field is a val. Unless told otherwise, the next
 * order stays gated at READ_REQUIRED, session restore starts IDLE, and every failure, uncertainty
 * and device-key flag starts false.
 */
internal class OfficeView(
    val signedIn: Boolean,
    val busy: Boolean,
    val context: OObject?,
    val choice: OObject?,
    val intent: OfficeIntent?,
    /** Domain intents locally known but not server-findable. */
    val recoverable: List<OfficeIntent>,
    val message: String,
    val readyToRead: Boolean,
    val financial: OfficeFinancialView? = null,
    /** Gate for the next office order. */
    val qrBlock: OfficeNextOrderBlock = OfficeNextOrderBlock.READ_REQUIRED,
    /** Next-order state shown on the hub. */
    val nextOrder: OfficeNextOrderBlock? = null,
    val didit: OfficeDiditView? = null,
    val recoveryKit: OfficeRecoveryKit? = null,
    /** Office auth failed. */
    val authFailed: Boolean = false,
    val authUncertain: Boolean = false,
    /** The stored kit requires a passkey login. */
    val kitRequiresPasskeyLogin: Boolean = false,
    val officeAccess: String? = null,
    /** The last office action failed. */
    val actionFailed: Boolean = false,
    /** An operation read failed. */
    val operationReadFailed: Boolean = false,
    /** Session restore state. Default IDLE. */
    val sessionRestore: OfficeSessionRestore = OfficeSessionRestore.IDLE,
    /** Why the first passkey enrollment is blocked. */
    val enrollmentIssue: OfficeEnrollmentIssue? = null,
    /** Device-key option is shown. */
    val deviceKey: Boolean = false,
    /** Whether the device supports a device key. */
    val deviceKeySupported: Boolean = false,
    val deviceKeyFailed: Boolean = false,
)
