package app.ralnotor.wallet.beta

import java.io.Closeable
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ScheduledExecutorService

@Suppress("TooManyFunctions")
internal class OfficeRuntime private constructor(
  private val account: OfficeAccount,
  private val api: OfficeApi,
  private val store: OfficeStore,
  private val now: () -> Instant,
  private val monotonic: () -> Long,
  private val worker: ScheduledExecutorService,
  private val changed: () -> Unit,
  private val diditApi: OfficeDiditApi? = null,
  private val profileApi: OfficeProfileApi? = null,
  private val profileState: OfficeProfileState? = null,
  private val paynaraApi: OfficePaynaraTHBApi? = null,
  private val paymentAuthority: OfficePaymentAuthority = OfficePaymentAuthority.deny(),
) : Closeable {
  /**
   * Work captures this value, and active(generation, lease) rejects results from an older
   * generation.
   */
  private var generation = 0L
  private var selected: OObject? = null
  private var context: OObject? = null
  private var intent: OfficeIntent? = null
  private var visible = false
  private var profileRefreshPending = false
  private var closed = false
  private var kitRequiresPasskeyLogin = false
  private var recoveryKit: OfficeRecoveryKit? = null

  fun registrationAttempted(): Boolean =
    synchronized(this) {
      val lease = account.current() ?: return true
      val accountId = profileState?.selected(lease) ?: return true
      // Answers true when there is no lease, no selected account, or the store read fails. Any
      // doubt counts as already attempted.
      runCatching { store.registration(lease.identity, accountId) != null }.getOrDefault(true)
    }

  // Step that registers the fresh, eligible profile as a payment customer for the given lease.
  private fun registerPaymentCustomer(
    profileApi: OfficeProfileApi,
    profileState: OfficeProfileState,
  ): (OfficeLease, OfficeCancellation, Long) -> Unit =
    { lease, cancel, generation ->
      val cached = synchronized(this) {
        // The view must be fresh here. It is captured once and compared again after each lock is
        // released, so a change made in between is detected.
        profileState.view(lease).also { require(it.fresh) }
      }
      val cachedAccount = requireNotNull(cached.account)
      val cachedProfile = requireNotNull(cached.profile)
      require(
        cachedProfile.bool("enabled") &&
          cachedProfile.string("registrationStatus") == "not_registered",
      )
      if (OfficeImportedProfileV2.isProfile(cachedProfile)) {
        // Imported profiles need a verified import and an authorized, unexpired lease. Other
        // profiles need approved KYC and a supplement instead.
        require(
          cached.importedVerified &&
            lease.projectionValid &&
            lease.officeAccess == "authorized" &&
            lease.expiresAt > now(),
        )
      } else {
        require(
          cachedProfile.string("kycStatus") == "approved" &&
            cachedProfile.get("supplement") !== ONull,
        )
      }
      val registration = officeObject(
        "organizationId" to cachedAccount.get("organizationId"),
        "accountId" to cachedAccount.get("accountId"),
        "expectedRevision" to cachedProfile.get("revision"),
        "clientRequestId" to OString(OfficeIntent.key()),
      )
      synchronized(this) {
        check(active(generation, lease))
        require(profileState.view(lease).profile == cachedProfile)
        // The request is recorded in the store before the network call, under the same lock that
        // checks the generation and profile are still current.
        store.insertRegistration(lease.identity, cachedAccount, registration)
      }
      val received = profileApi.register(lease, registration, cancel) {
        // The block handed to register repeats the checks. A newer generation, a changed profile
        // or a replaced stored registration makes it throw.
        synchronized(this) {
          check(active(generation, lease))
          require(profileState.view(lease).profile == cachedProfile)
          require(store.registration(lease.identity, cachedAccount) == registration)
        }
      }
      synchronized(this) {
        check(active(generation, lease))
        profileState.install(lease, cachedAccount, received)
        // The installed result came from the server, so the profile is marked for a refresh and
        // listeners are notified.
        profileRefreshPending = true
        changed()
      }
    }

  @Synchronized
  fun canChooseCompany(choice: OObject): Boolean {
    val lease = account.current() ?: return false
    if (!visible || closed) return false
    val choices = context?.objects("choices") ?: emptyList()
    // The choice must equal one of the current context's choices and still be allowed by the
    // payment authority at this instant.
    return choice in choices && paymentAuthority.canPrepare(lease, choice, now())
  }

  @Synchronized
  fun companyPresentation(choice: OObject): QrCompanyPresentation? {
    val lease = account.current() ?: return null
    if (!canChooseCompany(choice)) return null
    return profileState?.company(lease, choice)
  }

  @Synchronized
  fun quotePresentation(ticket: OfficeConsentTicket): QrQuotePresentation? =
    runCatching {
      require(validConsent(ticket))
      val quote = ticket.order.obj("quote")
      // The shown quote lives at most 30 seconds, and never past its own expiry.
      val remaining = minOf(
        30_000L,
        Duration.between(
          financialOrder(ticket.base, ticket.lease).second,
          quote.time("expiresAt"),
        ).toMillis(),
      )
      // For example, an order time of 12:00:00 and an expiry of 12:00:20 give 20000 ms. An expiry
      // at or before the order time fails here, and the result is null.
      require(remaining > 0L)

      fun money(value: OObject): String = moneyDisplay(value)

      // The deadline is monotonic time plus the remaining milliseconds. An addExact overflow
      // throws, and runCatching turns it into null.
      QrQuotePresentation(
        quote.obj("merchant").string("name"),
        money(quote.obj("payee")),
        moneyDisplay(quote.obj("companyEstimate"), 2),
        moneyDisplay(quote.obj("companyMaxCost"), 6, true),
        quote.objects("fees").map { fee ->
          QrFeePresentation(money(fee.obj("money")), fee.bool("includedInCompanyEstimate"))
        },
        quote.string("expiresAt"),
        Math.addExact(monotonic(), remaining),
      )
    }.getOrNull()

  // Keeps the first intent for each family, organization and root key.
  private fun latest(all: List<OfficeIntent>): List<OfficeIntent> {
    // Which intent survives depends on input order. Survivors keep their relative order.
    val seen = HashSet<List<String>>()
    return all.mapNotNull { intent ->
      if (!seen.add(listOf(intent.family, intent.organization, intent.rootKey))) {
        null
      } else {
        intent
      }
    }
  }

  @Synchronized
  override fun close() {
    // Repeated calls return here, so each resource is closed at most once.
    if (closed) return
    closed = true
    visible = false
    invalidate()
    recoveryKit = null
    kitRequiresPasskeyLogin = false
    account.close()
    api.close()
    diditApi?.close()
    profileApi?.close()
    paynaraApi?.close()
    // shutdownNow interrupts running tasks and drops queued ones without waiting for them to
    // finish.
    worker.shutdownNow()
    store.close()
  }

  private enum class ActionKind { SCAN, QUOTE, REFRESH, REVIEW }

  private class ExternalWindow(
    val ticket: OfficeExternalTicket,
    val lease: OfficeLease?,
    val choice: OObject?,
    val challenge: OfficeChallenge?,
    val operation: String?,
    val started: Long,
    var generation: Long,
  ) {
    var accountId: String? = null
    var phase: WindowPhase = WindowPhase.LAUNCHED
    var received = false
    var paynaraTHB = false
    var payload: String? = null
    val enrollment: Boolean
      get() = challenge?.flow == OfficeAuthFlow.DEVICE_ENROLLMENT
    var finishQueued = false
    var finishDone = false
    var finishCancellation: OfficeCancellation? = null
    var verified: OfficeVerifiedLogin? = null
  }

  private class KycAction(
    val lease: OfficeLease,
    val generation: Long,
    val accountId: String,
    val onContinue: () -> Unit,
  )

  private class PendingAction(
    val kind: ActionKind,
    val lease: OfficeLease,
    val generation: Long,
    val accountId: String?,
    val choice: OObject,
    val base: OfficeIntent?,
    val started: Long,
    val amount: String,
    val recipient: String,
    val scanReady: ((OfficeUiTicket) -> Unit)?,
  ) {
    var ready: OfficeUiTicket? = null
    var reviewReadStarted = false
  }

  private class RecoveryPoll(
    val lease: OfficeLease,
    val generation: Long,
    val intent: OfficeIntent,
  )

  private class ScannerRead(
    val ticket: OfficeExternalTicket,
    val lease: OfficeLease,
    val generation: Long,
    val accountId: String?,
    val choice: OObject,
    val started: Long,
    val payload: String,
  )

  private enum class WindowPhase { LAUNCHED, PAUSED, STOPPED, RETURNED }
}
