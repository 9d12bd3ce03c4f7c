package app.ralnotor.wallet.beta

import java.io.Closeable
import java.math.BigInteger
import java.time.Instant

class OfficeRuntime(
  private val account: OfficeAccount,
  private val store: OfficeStore,
  private val now: () -> Instant,
  private val monotonic: () -> Long,
  private val changed: () -> Unit,
  private val paymentAuthority: OfficePaymentAuthority,
  private val profileApi: OfficeProfileApi? = null,
  private val profileState: OfficeProfileState? = null,
  private val blockedAcceptOrders: Set<String> = emptySet(),
) : Closeable {
  var message: String?=null
  private var closed=false
  private var visible=false
  private var context: OObject?=null
  private var contextObserved=0L
  private var selected: OObject?=null
  private var inventory: OfficeNextOrderInventory?=null
  private var scannerRead: ScannerRead? = null
  private var external: ExternalWindow? = null
  private var intent: OfficeIntent?=null
  private var currentId: String?=null
  private var acceptSaved: OfficeAcceptIntent?=null
  private var busy=false
  private var actionFailed=false
  private var reviewProblem: String?=null
  private var generation=0L
  private var pendingAction: PendingAction?=null

  // A choice with a changed binding is only accepted for imported profiles, on the same context
  // reference, with a strictly newer context revision and no older customer or provider revision.
  private fun compatibleContext(captured: OObject, fresh: OObject, lease: OfficeLease): Boolean =
    runCatching {
      fun revision(value: String): BigInteger {
        // Revisions must be positive decimals of 1 to 19 digits with no leading zero, so "0" or
        // "07" makes the whole check return false.
        require(Regex("[1-9][0-9]{0,18}").matches(value))
        return BigInteger(value)
      }
      sameIdentity(captured, fresh)
      // With an unchanged binding the choice is accepted without any revision checks.
      if (binding(captured) != binding(fresh)) {
        require(OfficeImportedProfileV2.isProfile(profileState?.view(lease)?.profile))
        require(captured.string("contextRef") == fresh.string("contextRef"))
        require(revision(fresh.string("contextRevision")) > revision(captured.string("contextRevision")))
        require(
          revision(fresh.obj("customer").string("bindingRevision")) >=
            revision(captured.obj("customer").string("bindingRevision"))
        )
        require(
          revision(fresh.obj("provider").string("routeRevision")) >=
            revision(captured.obj("provider").string("routeRevision"))
        )
      }
      true
    }.getOrDefault(false)

  /**
   * The read is cleared before validation, so a failed read is never retried; any failure only
   * sets the message.
   */
  private fun finishScannerRead() {
    val read = scannerRead ?: return
    scannerRead = null
    runCatching {
      check(
        read.ticket.kind == OfficeExternalKind.SCANNER && !busy &&
          external == null && active(read.generation, read.lease) &&
          intent == null && currentId == null
      )
      val elapsed = monotonic() - read.started
      // Negative or over two minutes (120 000 ms) means the read is too old or the clock readings
      // are unusable.
      check(elapsed in 0L..120_000L)
      check(profileState?.view(read.lease)?.account?.string("accountId") == read.accountId)
      // Exactly one compatible choice must exist; none or several fails the read.
      val fresh = objects(
        requireNotNull(context),
        "choices"
      ).single { compatibleContext(read.choice, it, read.lease) }
      require(paymentAuthority.canPrepare(read.lease, fresh, now()))
      val fresher = captureInventory(read.lease)
      // Checked again after capturing inventory and before resolving, so a generation or intent
      // change between steps aborts the read.
      check(active(read.generation, read.lease) && intent == null)
      inventory = fresher
      selected = fresh
      freshChoice("canResolve", read.lease)
      require(qrBlock(read.lease, fresher) == OfficeNextOrderBlock.READY)
      check(active(read.generation, read.lease) && intent == null)
      resolve(read.payload, OfficeUiTicket(generation, fresh))
    }.onFailure {
      message = "Access changed while scanning. Refresh access and scan again."
      changed()
    }
  }

  @Synchronized
  fun prepareScan(deliver: (OfficeUiTicket) -> Unit) {
    requestAction(
      ActionKind.SCAN,
      "",
      "",
      null,
      deliver,
    )
  }

  @Synchronized
  fun cancelPreparedScan(ticket: OfficeUiTicket) {
    // Identity comparison: only the exact ticket object handed out for this action cancels it.
    if (pendingAction?.ready === ticket) {
      pendingAction = null
      changed()
    }
  }

  private fun failPendingAction() {
    pendingAction?.let {
      // Review failures are reported through reviewProblem, other actions through actionFailed.
      if (it.kind == ActionKind.REVIEW) {
        reviewProblem = "read_failed"
      } else {
        actionFailed = true
      }
      pendingAction = null
      changed()
    }
  }

  private fun actionStale(lease: OfficeLease): Boolean {
    // An unfresh profile view or one whose identity isn't ready counts as stale; a missing view
    // does not.
    profileState?.view(lease)?.let { if (!it.fresh || !it.identityReady) return true }
    val fresh = context ?: return true
    val selectedChoice = selected ?: return true
    val spent = monotonic() - contextObserved
    // Context observed 30 s or more ago, or with a negative elapsed time, is always stale.
    if (spent !in 0L until 30_000L) return true
    // Server time advanced by local elapsed time: serverTime T with 10 000 ms spent gives T+10 s,
    // so a choice expiring at T+5 s is stale even if the device clock is behind.
    val served = fresh.time("serverTime").plusMillis(maxOf(0L, spent))
    return selectedChoice.time("expiresAt") <= maxOf(now(), served)
  }

  private fun requestAction(
    kind: ActionKind,
    amount: String,
    destination: String,
    reviewed: OfficeIntent?,
    ready: ((OfficeUiTicket) -> Unit)?=null,
  ) {
    // Only one pending action at a time; requests while closed, hidden, busy or with an external
    // window open are dropped silently.
    if (closed || !visible || busy || external != null || pendingAction != null) return
    val lease = account.current() ?: return
    val base = intent
    // A review works on the intent's own choice, other actions on the selected one.
    val choice = (if (kind == ActionKind.REVIEW) base?.choice else selected) ?: return
    // A reviewed intent must match the current one; amount is capped at 78 characters and
    // destination at 1024 UTF-8 bytes.
    if ((reviewed != null && (base == null || !OfficeNextOrderInventory.same(reviewed, base))) ||
      amount.length > 78 ||
      destination.toByteArray(Charsets.UTF_8).size > 1024
    ) return
    val eligible = when (kind) {
      ActionKind.SCAN -> base == null && currentId == null
      ActionKind.QUOTE -> base != null &&
        base.family == "resolve" &&
        base.snapshot?.fields?.get("status") == OString("resolved") &&
        base.snapshot.obj("resolution").fields.isNotEmpty() &&
        !base.snapshot.obj("review").bool("required")
      ActionKind.REVIEW -> base != null &&
        canPrepareReview(base, lease) &&
        store.acceptFor(base) == null
      ActionKind.REFRESH -> base != null &&
        base.family == "quote" &&
        base.snapshot?.fields?.get("kind") == OString("order") &&
        acceptSaved == null &&
        base.orderId !in blockedAcceptOrders &&
        store.acceptFor(base) == null
    }
    // Only a review reports ineligibility to the UI.
    if (!eligible) {
      if (kind == ActionKind.REVIEW) {
        reviewProblem = "access_changed"
        changed()
      }
      return
    }
    val observed = profileState?.view(lease)
    if (profileState != null && observed?.account == null) {
      if (kind == ActionKind.REVIEW) {
        reviewProblem = "access_changed"
        changed()
      }
      return
    }
    pendingAction = PendingAction(
      kind,
      lease,
      generation,
      observed?.account?.string("accountId"),
      choice,
      base,
      monotonic(),
      amount,
      destination,
      ready,
    )
    actionFailed = false
    if (kind == ActionKind.REVIEW) reviewProblem = null
    changed()
    // A review always reloads; other actions reload only when stale, otherwise they finish at
    // once.
    if (kind == ActionKind.REVIEW || actionStale(lease)) {
      if (profileApi != null) readPaymentAccounts() else loadContext()
    } else finishPendingAction()
  }

  private fun validatePendingAction(action: PendingAction) {
    require(
      !busy && external == null &&
        active(action.generation, action.lease)
    )
    val elapsed = monotonic() - action.started
    require(elapsed in 0L..120_000L)
    val currentAccount = profileState?.view(action.lease)?.account?.string("accountId")
    require(currentAccount == action.accountId)
    require(!actionStale(action.lease))
    val fresh = objects(
      requireNotNull(context),
      "choices"
    ).single {
      if (action.kind == ActionKind.REVIEW) {
        reviewChoiceCompatible(action.choice, it, action.lease)
      } else {
        compatibleContext(action.choice, it, action.lease)
      }
    }
    require(paymentAuthority.canPrepare(action.lease, fresh, now()))
    // With a base, both the in-memory intent and its stored copy must still match it; without one,
    // no intent or current id may exist.
    action.base?.let { preparationBase ->
      val intent = requireNotNull(intent)
      require(OfficeNextOrderInventory.same(preparationBase, intent))
      require(
        OfficeNextOrderInventory.same(
          requireNotNull(store.read(intent.localId)),
          preparationBase
        )
      )
    } ?: require(intent == null && currentId == null)
    inventory = captureInventory(action.lease)
    selected = fresh
    if (action.kind != ActionKind.REVIEW) {
      freshChoice(
        if (action.kind == ActionKind.SCAN) "canResolve" else "canQuote",
        action.lease
      )
    }
    if (action.kind == ActionKind.SCAN) {
      require(qrBlock(action.lease) == OfficeNextOrderBlock.READY)
    }
  }

  @Synchronized
  fun resolve(raw: String, scanTicket: OfficeUiTicket?=null) {
    if (scanTicket != null && !accepts(scanTicket)) return
    if (intent==null&&qrBlock(account.current())==OfficeNextOrderBlock.READY) {
      val choice=selected
      launch {
        lease, cancel, runGeneration ->
        val fresh=synchronized(this) {
          // Re-checked under the lock because the launched work runs later; the selected choice
          // must be the same object as at call time.
          check(active(runGeneration,lease) && intent==null)
          check(selected==choice)
          val observed=captureInventory(lease)
          inventory=observed
          // A full history fails with its own exception before the generic readiness check.
          if(qrBlock(lease,observed)==OfficeNextOrderBlock.HISTORY_FULL) throw OfficeHistoryFull()
          require(qrBlock(lease,observed)==OfficeNextOrderBlock.READY)
          freshChoice("canResolve",lease)
        }
        // The same key serves as the client request id and as two of the intent's keys.
        val k=OfficeIntent.key()
        val organization=fresh.obj("spender").string("organizationRef")
        val command=officeObject(
          "clientRequestId" to OString(k),
          "rawPayload" to OString(raw),
          "context" to binding(fresh),
          "organizationId" to OString(organization),
        )
        // The fingerprint covers the full encoded body, including the raw payload the stored copy
        // drops.
        val requestBody=OfficeProtocol.encode(command,"ResolveRequest")
        // The stored request leaves out the raw scanned payload.
        val safe=OObject(command.fields-"rawPayload")
        start(
          OfficeIntent(OfficeIntent.key(),lease.identity.subjectId,lease.identity.environment,organization,
            "resolve","resolve",k,k,null,fresh,safe,OfficeIntent.fingerprint(requestBody)),
          command,
          "/resolutions",
          "ResolveRequest",
          "ResolveOperationSnapshot",
          lease,
          cancel,
          runGeneration)
      }
    }
  }

  private enum class ActionKind { SCAN, QUOTE, REFRESH, REVIEW }
}
