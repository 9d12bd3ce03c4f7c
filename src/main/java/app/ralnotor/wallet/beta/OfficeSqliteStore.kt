/*
 * Persists office intents in one SQLite file, along with their accept and didit attempts, profile
 * registrations, auth intents and the selected account. Every mutation runs inside write(), one
 * transaction. Any exception there sets poisoned and is rethrown as OfficeStorageUncertain, after
 * which every mutating method fails its check(!poisoned). Reads rebuild objects from JSON blobs
 * and check them against their key columns, so a blob that disagrees with its row is rejected.
 * Claims flip attempted or finish_claimed from 0 to 1 with a conditional UPDATE, and because all
 * overrides are @Synchronized only one caller per row gets true.
 */
package app.ralnotor.wallet.beta

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * The fault callback receives a stage name at three points in write(); the default does nothing,
 * and if it throws, the store is poisoned.
 */
internal class OfficeSqliteStore(
    file: File,
    private val fault: (String) -> Unit = {}
) : OfficeStore {
    // poisoned starts false and is set only by write() on failure; it is never reset, so a
    // poisoned instance must be replaced by reopening the file.
    private val db: SQLiteDatabase; override val supportsAccept = true; override val supportsDidit = true; private var poisoned = false
    init {
        // The path must be absolute and its parent directory must exist or be created; if mkdirs
        // fails, require throws before the database is opened.
        require(file.isAbsolute && (file.parentFile!!.isDirectory || file.parentFile!!.mkdirs()))
        // NO_LOCALIZED_COLLATORS skips Android's locale collator setup, so comparisons stay
        // byte-based.
        db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
        try {
        // WAL must actually switch on, and synchronous=FULL syncs on each commit; any failed check
        // lands in the catch below, which closes the handle before rethrowing.
        check(db.enableWriteAheadLogging()); db.execSQL("PRAGMA synchronous=FULL")
        db.rawQuery("PRAGMA busy_timeout=5000", null).use {
            check(it.moveToFirst() && it.getInt(0) == 5000)
        }
        // Schema version 6; databases from a newer schema are rejected.
        require(db.version in 0..6); onCreate(); db.version = 6
        } catch (error: Exception) { db.close(); throw error }
    }
    // Every statement uses IF NOT EXISTS, so this runs on every open; it creates missing tables
    // but never alters ones that already exist.
    private fun onCreate() {
        // The CHECKs tie family to kind: a resolve family holds only resolve kinds, and a quote
        // family holds quote or refresh. Only refresh rows may have a request_key that differs
        // from their root_key.
        db.execSQL("""CREATE TABLE IF NOT EXISTS office_intents (
        local_id TEXT PRIMARY KEY NOT NULL, subject TEXT NOT NULL, environment TEXT NOT NULL,
        organization TEXT NOT NULL, family TEXT NOT NULL, kind TEXT NOT NULL,
        root_key TEXT NOT NULL, request_key TEXT NOT NULL, parent_resolution TEXT,
        choice BLOB NOT NULL, request BLOB NOT NULL, fingerprint TEXT NOT NULL,
        order_id TEXT, snapshot BLOB, baseline BLOB,
        attempted INTEGER NOT NULL CHECK(attempted IN(0,1)), version INTEGER NOT NULL CHECK(version>=0),
        UNIQUE(subject,environment,organization,family,root_key,request_key),
        CHECK(family IN('resolve','quote')), CHECK(kind IN('resolve','quote','refresh')),
        CHECK((family='resolve')=(kind='resolve')), CHECK(kind='refresh' OR root_key=request_key)
        )""")
        // At most one kind='quote' row per parent_resolution within a subject, environment and
        // organization; refresh rows are outside this index. SQLite treats NULL values as distinct
        // here.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS office_initial_quote ON office_intents(subject,environment,organization,parent_resolution) WHERE kind='quote'")
        // Within one order, each request_key appears once among quote-family rows; rows without an
        // order_id are not covered.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS office_quote_family ON office_intents(subject,environment,organization,order_id,request_key) WHERE family='quote' AND order_id IS NOT NULL")
        // An order has at most one accept row, and so does a root_key.
        db.execSQL("""CREATE TABLE IF NOT EXISTS office_accept_intents (
        subject TEXT NOT NULL, environment TEXT NOT NULL, organization TEXT NOT NULL,
        order_id TEXT NOT NULL, root_key TEXT NOT NULL, local_id TEXT NOT NULL,
        data BLOB NOT NULL, attempted INTEGER NOT NULL CHECK(attempted IN(0,1)),
        PRIMARY KEY(subject,environment,organization,order_id),
        UNIQUE(subject,environment,organization,root_key))""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS office_didit_intents (
        subject TEXT NOT NULL, environment TEXT NOT NULL, organization TEXT NOT NULL, scope_ref TEXT NOT NULL,
        data BLOB NOT NULL, request_id TEXT NOT NULL, original_request TEXT,
        attempted INTEGER NOT NULL CHECK(attempted IN(0,1)),
        PRIMARY KEY(subject,environment,organization,scope_ref))""")
        // attempted can only be 1, so a registration is stored as already attempted.
        db.execSQL("""CREATE TABLE IF NOT EXISTS office_profile_intents (
        subject TEXT NOT NULL, environment TEXT NOT NULL, organization TEXT NOT NULL, account_id TEXT NOT NULL,
        request BLOB NOT NULL, attempted INTEGER NOT NULL CHECK(attempted=1),
        PRIMARY KEY(subject,environment,organization,account_id))""")
        // request_id is unique across both flows, not only within one binding.
        db.execSQL("""CREATE TABLE IF NOT EXISTS office_auth_intents (
        flow TEXT NOT NULL CHECK(flow IN('registration','recovery')), binding_hash TEXT NOT NULL,
        request_id TEXT NOT NULL UNIQUE, finish_claimed INTEGER NOT NULL CHECK(finish_claimed IN(0,1)),
        PRIMARY KEY(flow,binding_hash))""")
        // Holds at most one selected account per subject and environment.
        db.execSQL("""CREATE TABLE IF NOT EXISTS office_selected_account (
        subject TEXT NOT NULL, environment TEXT NOT NULL, account_id TEXT NOT NULL,
        PRIMARY KEY(subject,environment))""")
    }
    // Only fresh intents are accepted: version 0, not attempted and no snapshot. The row-count
    // lambda and write are handed to OfficeHistoryCapacity.insert.
    @Synchronized override fun insert(intent: OfficeIntent, expectedBase: OfficeIntent?) {
        check(!poisoned)
        require(intent.version == 0L && !intent.attempted && intent.snapshot == null)
        OfficeHistoryCapacity.insert(::write, {
            db.rawQuery("SELECT COUNT(*) FROM office_intents WHERE subject=? AND environment=?", arrayOf(intent.subject, intent.environment)).use { cursor -> check(cursor.moveToFirst()); cursor.getLong(0) }
        }) {
            // A refresh must name the intent it builds on; every other kind must pass a null
            // expectedBase.
            if (intent.kind == "refresh") {
                requireNotNull(expectedBase); val current = requireNotNull(read(expectedBase.localId))
                // The base must still match the stored row's version and snapshot, so a stale copy
                // is rejected.
                require(current.version == expectedBase.version && current.snapshot == expectedBase.snapshot)
                require(expectedBase.subject == intent.subject && expectedBase.environment == intent.environment && expectedBase.organization == intent.organization && expectedBase.rootKey == intent.rootKey)
                // The base must be the newest quote row of this root.
                require(list(intent.subject, intent.environment).firstOrNull { candidate ->
                    candidate.organization == intent.organization && candidate.family == "quote" && candidate.rootKey == intent.rootKey
                }?.localId == expectedBase.localId && expectedBase.orderId == intent.orderId)
                // Once an accept row exists for the base's order, no refresh can be inserted on
                // that root.
                require(acceptFor(expectedBase) == null) { "An accept intent permanently bars refresh" }
                val snapshot = requireNotNull(expectedBase.snapshot); require(snapshot.string("kind") == "order")
                // The refresh's baseline must equal the snapshot it was derived from.
                require(intent.baseline == snapshot)
                val order = snapshot.obj("order")
                // The order must be unaccepted, hold no treasury reservation and not require
                // review.
                require(order["acceptedAt"] == ONull && order.obj("treasury")["reservation"] == ONull && !order.obj("review").bool("required"))
                // A missing quoteUpdate yields null, which is outside the set and passes; only
                // in_progress or unresolved blocks the refresh.
                require(order.nullableObject("quoteUpdate")?.string("state") !in setOf("in_progress", "unresolved"))
            } else require(expectedBase == null)
            // insertOrThrow throws on a duplicate local_id or on any unique or CHECK violation
            // above.
            db.insertOrThrow("office_intents", null, values(intent))
        } }

    // Optimistic update: it returns false when the row is gone, its version moved, or its encoded
    // request bytes differ from previous.
    @Synchronized override fun replace(previous: OfficeIntent, next: OfficeIntent): Boolean {
        check(!poisoned)
        OfficeStoredValidation.replacement(previous, next)
        return write {
            val current = read(previous.localId)
            // The UPDATE repeats the version in its WHERE clause, and a count of 1 confirms the
            // swap. If an accept exists, next's snapshot must also pass that accept's
            // checkSnapshot.
            current != null && current.version == previous.version && OfficeJson.encode(current.request).contentEquals(OfficeJson.encode(previous.request)) &&
                run { OfficeStoredValidation.replacement(current, next); acceptFor(current)?.also { accept -> next.snapshot?.let { snapshot -> accept.checkSnapshot(snapshot) } }; 1 == db.update("office_intents", values(next), "local_id=? AND version=?", arrayOf(previous.localId, previous.version.toString())) }
        }
    }
    // Returns null when the base has no orderId or no accept row exists; a row whose root,
    // subject, environment or organization disagree with the base throws instead.
    @Synchronized override fun acceptFor(base: OfficeIntent): OfficeAcceptIntent? {
        val orderId = base.orderId ?: return null
        db.query("office_accept_intents", null, "subject=? AND environment=? AND organization=? AND order_id=?", arrayOf(base.subject, base.environment, base.organization, orderId), null, null, null, "1").use { cursor ->
            if (!cursor.moveToFirst()) return null
            return acceptRow(cursor).also { intent -> require(intent.rootKey == base.rootKey && intent.orderId == orderId && intent.subject == base.subject && intent.environment == base.environment && intent.organization == base.organization) }
        }
    }
    // The data blob is restored first, then each key column must equal the matching field of the
    // restored intent.
    private fun acceptRow(c: Cursor): OfficeAcceptIntent {
        fun text(column: String) = c.getString(c.getColumnIndexOrThrow(column))
        val intent = OfficeAcceptIntent.restore(OfficeJson.parse(c.getBlob(c.getColumnIndexOrThrow("data"))) as OObject, c.getInt(c.getColumnIndexOrThrow("attempted")) == 1)
        require(intent.subject == text("subject") && intent.environment == text("environment") && intent.organization == text("organization") && intent.orderId == text("order_id") && intent.rootKey == text("root_key") && intent.localId == text("local_id"))
        return intent
    }
    // The base's own choice serves as the current authority.
    @Synchronized override fun insertAccept(base: OfficeIntent, saved: OfficeAcceptIntent) {
        insertAccept(base, saved, base.choice)
    }

    // Validation runs before the transaction, and the base is checked again inside it against the
    // stored row.
    @Synchronized override fun insertAccept(base: OfficeIntent, saved: OfficeAcceptIntent, currentAuthority: OObject) {
        check(!poisoned)
        OfficeAcceptPersistence.validate(base, saved, currentAuthority)
        write {
            val current = requireNotNull(read(base.localId))
            require(current.version == base.version && current.snapshot == base.snapshot && current.request == base.request)
            // list() is ordered by rowid DESC, so firstOrNull is the newest quote row of this
            // root; the base must be that row, with no accept already present.
            require(list(base.subject, base.environment).firstOrNull { it.family == "quote" && it.organization == base.organization && it.rootKey == base.rootKey }?.localId == base.localId && acceptFor(base) == null)
            db.insertOrThrow("office_accept_intents", null, ContentValues().apply {
                put("subject", saved.subject); put("environment", saved.environment)
                put("organization", saved.organization); put("order_id", saved.orderId)
                put("root_key", saved.rootKey); put("local_id", saved.localId)
                // Stored unclaimed; claimAccept is the only path here that sets attempted to 1.
                put("data", OfficeJson.encode(saved.data())); put("attempted", 0)
            })
            // write() returns the block's result; insert-style callers ignore it.
            true
        }
    }
    // It returns true once per accept row. The base intent must still have the version and
    // snapshot the accept was built on, and the stored data must equal saved's. A repeat call
    // finds attempted=1, updates no rows and returns false.
    @Synchronized override fun claimAccept(saved: OfficeAcceptIntent): Boolean {
        check(!poisoned)
        require(!saved.attempted)
        return write {
            val current = read(saved.localId)
            val stored = current?.let { acceptFor(it) }
            current != null && current.version == saved.baseVersion && current.snapshot == saved.baseline &&
                stored != null && !stored.attempted && stored.data() == saved.data() &&
                1 == db.update("office_accept_intents", ContentValues().apply { put("attempted", 1) },
                    "subject=? AND environment=? AND organization=? AND order_id=? AND attempted=0",
                    arrayOf(saved.subject, saved.environment, saved.organization, saved.orderId))
        }
    }
    // Restores the attempt from its blob and requires the scope and request_id column to match it;
    // a missing row gives null.
    @Synchronized override fun diditAttempt(owner: OfficeDiditOwner): OfficeDiditLocalAttempt? {
        db.query("office_didit_intents", null, "subject=? AND environment=? AND organization=? AND scope_ref=?", arrayOf(owner.subject, owner.environment, owner.organization, owner.scopeRef), null, null, null, "1").use { c ->
            if (!c.moveToFirst()) return null
            val intent = OfficeDiditLocalAttempt.restore(
                OfficeJson.parse(c.getBlob(c.getColumnIndexOrThrow("data"))) as OObject,
                c.getInt(c.getColumnIndexOrThrow("attempted")) == 1,
                c.getString(c.getColumnIndexOrThrow("original_request"))
            )
            require(intent.sameScope(owner) && intent.request == c.getString(c.getColumnIndexOrThrow("request_id")))
            return intent
        }
    }
    // A new attempt must be unclaimed and have no original request bound; absence is checked again
    // inside the transaction.
    @Synchronized override fun insertDidit(value: OfficeDiditLocalAttempt) {
        check(!poisoned)
        require(!value.attempted && value.originalRequest == null)
        write {
            require(diditAttempt(value.owner) == null)
            db.insertOrThrow("office_didit_intents", null,
                ContentValues().apply {
                    put("subject", value.owner.subject); put("environment", value.owner.environment)
                    put("organization", value.owner.organization); put("scope_ref", value.owner.scopeRef)
                    put("data", OfficeJson.encode(value.data())); put("request_id", value.request); put("attempted", 0)
                })
            true
        }
    }
    // It returns true once per scope, and only if the stored data equals value's; a second call
    // updates no rows and returns false.
    @Synchronized override fun claimDidit(value: OfficeDiditLocalAttempt): Boolean {
        check(!poisoned)
        return write {
            val stored = diditAttempt(value.owner)
            stored != null && !stored.attempted && stored.data() == value.data() &&
                1 == db.update("office_didit_intents", ContentValues().apply { put("attempted", 1) },
                    "subject=? AND environment=? AND organization=? AND scope_ref=? AND attempted=0",
                    arrayOf(value.owner.subject, value.owner.environment, value.owner.organization, value.owner.scopeRef))
        }
    }
    // The original must pass the uuid check. Binding the same value again is allowed, while a
    // different value fails the require. The UPDATE is also keyed on request_id, so check(1 == …)
    // throws if the row's request changed.
    @Synchronized override fun bindDiditOriginal(value: OfficeDiditLocalAttempt, original: String) {
        check(!poisoned); OfficeDiditProtocol.uuid(original)
        write {
            val current = requireNotNull(diditAttempt(value.owner))
            require(current.request == value.request && (current.originalRequest == null || current.originalRequest == original))
            check(1 == db.update("office_didit_intents", ContentValues().apply { put("original_request", original) },
                "subject=? AND environment=? AND organization=? AND scope_ref=? AND request_id=?",
                arrayOf(value.owner.subject, value.owner.environment, value.owner.organization, value.owner.scopeRef, value.request)))
            true
        }
    }
    // The stored request must name the same organization and account, and its clientRequestId must
    // pass the uuid check.
    @Synchronized override fun registration(who: PaymentAccountSession, account: OObject): OObject? =
        db.query("office_profile_intents", arrayOf("request"), "subject=? AND environment=? AND organization=? AND account_id=?",
            arrayOf(who.subjectId, who.environment, account.string("organizationId"), account.string("accountId")), null, null, null, "1")
            .use { if (!it.moveToFirst()) null else (OfficeJson.parse(it.getBlob(0)) as OObject).also { value -> require(value.string("organizationId") == account.string("organizationId") && value.string("accountId") == account.string("accountId")); OfficeDiditProtocol.uuid(value.string("clientRequestId")) } }

    @Synchronized override fun insertRegistration(who: PaymentAccountSession, account: OObject, request: OObject) {
        check(!poisoned)
        // The request must have exactly these four keys, with organization and account matching
        // the target account.
        require(request.fields.keys == setOf("organizationId", "accountId", "expectedRevision", "clientRequestId") && request.string("organizationId") == account.string("organizationId") && request.string("accountId") == account.string("accountId"))
        OfficeDiditProtocol.uuid(request.string("clientRequestId"))
        write {
            // Absence is checked inside the transaction; a second registration for the same
            // account fails here.
            require(registration(who, account) == null)
            db.insertOrThrow("office_profile_intents", null, ContentValues().apply {
                put("subject", who.subjectId); put("environment", who.environment)
                put("organization", account.string("organizationId"))
                put("account_id", account.string("accountId"))
                put("request", OfficeJson.encode(request)); put("attempted", 1)
            })
            true
        }
    }

    // The stored id is passed through the uuid check before it is returned.
    @Synchronized override fun selectedAccount(who: PaymentAccountSession): String? {
        check(!poisoned)
        return db.query("office_selected_account", arrayOf("account_id"), "subject=? AND environment=?", arrayOf(who.subjectId, who.environment), null, null, null, "1").use { cursor ->
            if (cursor.moveToFirst()) OfficeDiditProtocol.uuid(cursor.getString(0)) else null
        }
    }
    // Delete and insert share one transaction, so the old selection never disappears without the
    // new one; a null accountId just clears it.
    @Synchronized override fun selectAccount(who: PaymentAccountSession, accountId: String?) {
        check(!poisoned); accountId?.let(OfficeDiditProtocol::uuid)
        write {
            db.delete("office_selected_account", "subject=? AND environment=?", arrayOf(who.subjectId, who.environment))
            accountId?.let { selected ->
                db.insertOrThrow("office_selected_account", null,
                    ContentValues().apply {
                        put("subject", who.subjectId); put("environment", who.environment)
                        put("account_id", selected)
                    })
            }
            true
        }
    }

    @Synchronized override fun authIntent(flow: String, bindingHash: String): OfficeAuthIntent? {
        // flow and bindingHash are validated before any query, so malformed input throws instead
        // of returning null.
        check(!poisoned); require(flow in setOf("registration", "recovery")); OfficeDiditProtocol.hash(bindingHash)
        return db.query("office_auth_intents", null, "flow=? AND binding_hash=?", arrayOf(flow, bindingHash), null, null, null, "1")
            .use { if (!it.moveToFirst()) null else OfficeAuthIntent(flow, bindingHash, it.getString(it.getColumnIndexOrThrow("request_id")), it.getInt(it.getColumnIndexOrThrow("finish_claimed")) == 1) }
    }

    @Synchronized override fun insertAuthIntent(value: OfficeAuthIntent) {
        check(!poisoned); require(!value.finishClaimed)
        write {
            require(authIntent(value.flow, value.bindingHash) == null)
            // The table is capped at 64 rows across both flows, so with 64 present the check fails
            // and write() poisons the store.
            db.rawQuery("SELECT COUNT(*) FROM office_auth_intents", null).use { check(it.moveToFirst() && it.getLong(0) < 64) }
            db.insertOrThrow("office_auth_intents", null,
                ContentValues().apply {
                    put("flow", value.flow); put("binding_hash", value.bindingHash)
                    put("request_id", value.requestId); put("finish_claimed", 0)
                })
            true
        }
    }

    // Succeeds once per intent: the WHERE clause requires the same request_id and
    // finish_claimed=0.
    @Synchronized override fun claimAuthFinish(value: OfficeAuthIntent): Boolean {
        check(!poisoned); require(!value.finishClaimed)
        return write {
            1 == db.update("office_auth_intents", ContentValues().apply { put("finish_claimed", 1) },
                "flow=? AND binding_hash=? AND request_id=? AND finish_claimed=0",
                arrayOf(value.flow, value.bindingHash, value.requestId))
        }
    }
    // Any storage failure leaves the outcome unknown, so the store refuses further writes.
    private fun write(block: () -> Boolean): Boolean = try {
        // Every statement in the block shares this transaction; endTransaction below rolls back
        // unless it was marked successful.
        db.beginTransaction()
        val committed = try {
            // A throw from fault or block skips setTransactionSuccessful, so nothing commits.
            fault("before_write")
            val result = block()
            fault("before_commit")
            // The transaction is marked successful even when the block returns false, so a false
            // result still commits whatever the block ran.
            db.setTransactionSuccessful()
            result
        } finally { db.endTransaction() }
        // At this stage the data is already committed, yet a throw still reports
        // OfficeStorageUncertain; the caller cannot tell whether the write happened.
        fault("after_commit_before_ack")
        committed
    } catch (error: Exception) {
        // Any exception, including a failed require or check in the block, poisons the store.
        poisoned = true
        throw OfficeStorageUncertain()
    }

    // Returns null when no row has this local_id; otherwise row() validates the row as it builds
    // it.
    @Synchronized override fun read(localId: String): OfficeIntent? =
        db.query("office_intents", null, "local_id=?", arrayOf(localId), null, null, null, "1").use { if (it.moveToFirst()) row(it) else null }
    // Rows come newest first, at most 101 of them. If more than OfficeHistoryCapacity.MAX_ROWS
    // come back, the list throws instead of returning a partial history.
    @Synchronized override fun list(subject: String, environment: String): List<OfficeIntent> =
        db.query("office_intents", null, "subject=? AND environment=?", arrayOf(subject, environment), null, null, "rowid DESC", "101")
            .use { c -> buildList { while (c.moveToNext()) add(row(c)) }.also { rows -> if (rows.size > OfficeHistoryCapacity.MAX_ROWS) throw IllegalArgumentException("Recovery inventory requires support") } }
    // The request is encoded under OfficeJson.REQUEST_LIMIT. A null snapshot or baseline is stored
    // as SQL NULL, and booleans become 0 or 1.
    private fun values(v: OfficeIntent) = ContentValues().apply {
        put("local_id", v.localId); put("subject", v.subject); put("environment", v.environment)
        put("organization", v.organization); put("family", v.family); put("kind", v.kind)
        put("root_key", v.rootKey); put("request_key", v.requestKey); put("parent_resolution", v.parentResolution)
        put("choice", OfficeJson.encode(v.choice)); put("request", OfficeJson.encode(v.request, OfficeJson.REQUEST_LIMIT)); put("fingerprint", v.fingerprint)
        put("baseline", v.baseline?.let { OfficeJson.encode(it) }); put("order_id", v.orderId); put("snapshot", v.snapshot?.let { OfficeJson.encode(it) })
        put("attempted", if (v.attempted) 1 else 0); put("version", v.version)
    }
    // NOT NULL columns are unwrapped with !!, and choice and request must parse to objects. The
    // choice shape is checked, and if a snapshot is present it is validated along with any accept
    // history. Through acceptFor, that means a second query.
    private fun row(c: Cursor): OfficeIntent {
        fun text(column: String) = c.getString(c.getColumnIndexOrThrow(column))
        fun blob(column: String): OObject? = c.getColumnIndexOrThrow(column).let { if (c.isNull(it)) null else OfficeJson.parse(c.getBlob(it)) as OObject }
        val intent = OfficeIntent(
            text("local_id")!!, text("subject")!!, text("environment")!!, text("organization")!!, text("family")!!,
            text("kind")!!, text("root_key")!!, text("request_key")!!, text("parent_resolution"),
            requireNotNull(blob("choice")), requireNotNull(blob("request")),
            text("fingerprint")!!, text("order_id"), blob("snapshot"),
            c.getInt(c.getColumnIndexOrThrow("attempted")) == 1, c.getLong(c.getColumnIndexOrThrow("version")),
            blob("baseline")
        )
        OfficeShape.check(intent.choice, "ContextChoice")
        intent.snapshot?.let { snapshot ->
            OfficeStoredValidation.snapshot(intent, snapshot)
            acceptFor(intent)?.let { accept ->
                OfficeAcceptHistory.validate(intent, accept)
            }
        }
        return intent
    }
    // Closing does not reset poisoned; later calls fail on the closed database.
    @Synchronized override fun close() = db.close()
}
