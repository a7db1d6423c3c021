/*
 * Records photo organizing, deletion, compression-output and archive actions as Room events, and
 * rolls them into per-session counters that are uploaded and pulled back per account. Each public
 * mutator opens a transaction and calls initializeInside to create the state row on first use. It
 * then resolves media identity through register and hands the change to applyInside, which updates
 * the latest open session or writes a standalone pending one. When applyInside reports a new
 * session, evaluateUnlocks derives reached achievements from visible sessions and emits the new
 * ones on the shared unlocked flow. startSession and finishSession bracket open sessions, while
 * syncPendingSessions and pullHistory exchange sessions with the server, tracked by shared
 * preferences.
 */
package com.jalnetra.photo.data

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.local.AchievementEvent
import com.jalnetra.photo.data.local.AchievementMedia
import com.jalnetra.photo.data.local.AchievementSessionEntity
import com.jalnetra.photo.data.local.AchievementSessionMediaEntity
import com.jalnetra.photo.data.local.AchievementState
import com.jalnetra.photo.data.local.AchievementUnlockEntity
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.data.remote.RemoteAchievementSession
import com.jalnetra.photo.domain.AchievementDefinition
import com.jalnetra.photo.domain.AchievementOverview
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.achievementDefinition
import com.jalnetra.photo.domain.buildAchievementOverview
import com.jalnetra.photo.domain.reachedDefinitions
import com.jalnetra.photo.domain.summarizeAchievements
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.json.JSONException
import java.util.UUID

/**
 * Instances hold only database and DAO handles. The unlock flow, the background scope and the
 * stale-session flag live in the companion, so the short-lived instances that recordEvent and
 * recordArchived create all share them.
 */
class AchievementRepository(private val context: Context) {
    private val db = AppDatabase.getInstance(context)
    private val dao = db.achievementDao()
    internal val sessions = db.achievementSessionDao()

    /**
     * State creation, baseline seeding and the one-time close of leftover sessions run in one
     * transaction, so a failure rolls all of them back together.
     */
    suspend fun initialize() {
        db.withTransaction {
            initializeInside()
            seedBaselineInside()
            // The flag lives in the companion, so only the first initialize in the process closes
            // sessions left open. It passes null, so each closed session ends at its own
            // updatedAt.
            if (!staleSessionsClosed) {
                staleSessionsClosed = true
                // 进程内首次初始化时收口遗留的未结束会话。
                closeOpenInside(endedAt = null)
            }
        }
        // 只有成功写入或确认无需写入后才标记，避免瞬时失败导致基线永久丢失。
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_BASELINE_SEEDED, true).apply()
        // announce=false stores unlocks already reached by existing data without emitting them to
        // listeners.
        evaluateUnlocks(announce = false)
    }

    private suspend fun initializeInside() {
        // Returns at once once the state row exists, which keeps it cheap at the start of every
        // transaction. Only the first call creates the namespace and replays organize records as
        // baseline events.
        if (dao.state() != null) return
        val startedAt = System.currentTimeMillis()
        val namespace = UUID.randomUUID().toString()
        dao.insertState(AchievementState(startedAt = startedAt, namespace = namespace))
        // Baseline events carry zero bytes and the record's organizedAt time. Their eventId comes
        // from the media key, so they count as organizing history only.
        db.organizeDao().allForAchievements().forEach { record ->
            val media = register(record.mediaUri, record.mediaSize)
            dao.insert(
                AchievementEvent(
                    eventId = "baseline:${media.mediaKey}",
                    mediaKey = media.mediaKey,
                    mediaUri = record.mediaUri,
                    kind = "ORGANIZE",
                    status = record.status,
                    bytes = 0L,
                    createdAt = record.organizedAt
                )
            )
        }
    }

    // 为已有的整理/瘦身记录补一条不归属任何账号的本机基线会话。
    private suspend fun seedBaselineInside() {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag is written by initialize only after its transaction commits, so a rolled-back
        // seed is retried on the next run.
        if (prefs.getBoolean(KEY_BASELINE_SEEDED, false)) return
        // Without a state row there is no namespace to name the baseline session, so nothing is
        // seeded.
        val state = dao.state() ?: return
        val summary = summarizeAchievements(dao.allEvents())
        // An empty summary writes no session, but initialize still sets the flag afterwards, so
        // seeding is not attempted again.
        if (summary.organizedCount > 0 || summary.releasedBytes > 0L) {
            val now = System.currentTimeMillis()
            // The id is fixed per namespace, and ownerUserId stays null until
            // bindAnonymousDataToUser assigns it. minOf keeps startedAt from being later than now.
            sessions.insert(
                AchievementSessionEntity(
                    sessionId = "baseline-${state.namespace}",
                    ownerUserId = null,
                    kind = "BASELINE",
                    startedAt = minOf(state.startedAt, now),
                    endedAt = now,
                    organizedCount = summary.organizedCount,
                    releasedBytes = summary.releasedBytes,
                    status = "PENDING",
                    createdAt = now,
                    updatedAt = now
                )
            )
        }
    }

    private suspend fun register(
        uri: String,
        bytes: Long,
        signature: String = ""
    ): AchievementMedia {
        // An existing row for the URI keeps its mediaKey when either signature is empty or both
        // match. Otherwise a new key is minted, so a different file at the same URI gets a
        // separate identity. Example: stored "100:2048" with incoming "100:2048" keeps the key,
        // while incoming "200:4096" gets a fresh UUID.
        val existing = dao.media(uri)
        val sameMedia = existing != null &&
            (signature.isEmpty() || existing.signature.isEmpty() || existing.signature == signature)
        val media = if (sameMedia) {
            // An empty incoming signature keeps the stored one. Negative sizes are stored as 0.
            existing!!.copy(
                signature = if (signature.isEmpty()) existing.signature else signature,
                bytes = bytes.coerceAtLeast(0L)
            )
        } else {
            AchievementMedia(
                mediaUri = uri,
                mediaKey = UUID.randomUUID().toString(),
                signature = signature,
                bytes = bytes.coerceAtLeast(0L)
            )
        }
        dao.saveMedia(media)
        return media
    }

    /**
     * Identity of a media item, built from its added time and size joined by a colon.
     */
    private fun signature(item: MediaItem) = "${item.added}:${item.size}"

    /**
     * Registers sizes and signatures ahead of deletion, so deleted can still find the size through
     * dao.media when the item is not among its known items.
     */
    suspend fun prepareDeletion(items: List<MediaItem>) {
        db.withTransaction {
            initializeInside()
            items.forEach { register(it.uri.toString(), it.size, signature(it)) }
        }
    }

    suspend fun organize(items: List<MediaItem>, status: String) {
        val changed = db.withTransaction {
            initializeInside()
            items.distinctBy { it.uri }.forEach { item ->
                val uriId = item.uri.toString()
                val media = register(uriId, item.size, signature(item))
                // The event time is at least one past the media's latest event, so events for one
                // media key stay strictly ordered even when the clock goes back. Example: latest
                // 5000 and clock 4990 give 5001.
                val occurredAt = maxOf(
                    System.currentTimeMillis(),
                    (dao.latestTime(media.mediaKey) ?: 0L) + 1
                )
                // The organize record is what later baselines and size lookups in deleted read.
                db.organizeDao().upsert(
                    OrganizeRecordEntity(
                        mediaUri = uriId,
                        status = status,
                        organizedAt = occurredAt,
                        mediaSize = item.size
                    )
                )
                dao.insert(
                    AchievementEvent(
                        eventId = UUID.randomUUID().toString(),
                        mediaKey = media.mediaKey,
                        mediaUri = uriId,
                        kind = "ORGANIZE",
                        status = status,
                        bytes = 0L,
                        createdAt = occurredAt
                    )
                )
            }
            // URIs are passed with duplicates; applyInside dedups them itself.
            applyInside(organized = items.map { it.uri.toString() })
        }
        // changed is true only when applyInside wrote a standalone session. Updates to an open
        // session leave unlock evaluation to finishSession.
        if (changed) evaluateUnlocks(announce = true)
    }

    suspend fun undo(uris: List<String>) {
        db.withTransaction {
            initializeInside()
            // A URI gets an UNDO event only when it has registered media, but its organize record
            // is deleted in every case.
            uris.distinct().forEach { uri ->
                dao.media(uri)?.let { media ->
                    val occurredAt = maxOf(
                        System.currentTimeMillis(),
                        (dao.latestTime(media.mediaKey) ?: 0L) + 1
                    )
                    dao.insert(
                        AchievementEvent(
                            eventId = UUID.randomUUID().toString(),
                            mediaKey = media.mediaKey,
                            mediaUri = uri,
                            kind = "UNDO",
                            status = "",
                            bytes = 0L,
                            createdAt = occurredAt
                        )
                    )
                }
                db.organizeDao().delete(uri)
            }
            // Clears the organized and archived marks for these URIs in the open session, if one
            // exists.
            undoInside(uris)
        }
    }

    suspend fun deleted(
        uris: List<String>,
        known: List<MediaItem>,
        knownSizes: Map<String, Long> = emptyMap()
    ) {
        val changed = db.withTransaction {
            initializeInside()
            // Released bytes are taken as the difference in summarized totals before and after the
            // loop, so legacy output events and delete events written here both count.
            val releasedBefore = releasedInside()
            val knownByUri = known.associateBy { it.uri.toString() }
            var occurrences = 0
            uris.distinct().forEach { uri ->
                val sourceItem = knownByUri[uri]
                val organizeRecord = db.organizeDao().get(uri)
                val existingMedia = dao.media(uri)
                // The size is taken, in order, from the known item (which also refreshes its
                // signature), then registered media, then the organize record, then knownSizes,
                // and otherwise 0.
                val source = sourceItem?.let { register(uri, it.size, signature(it)) }
                    ?: existingMedia ?: register(
                        uri = uri,
                        bytes = organizeRecord?.mediaSize
                            ?: knownSizes[uri]
                            ?: 0L
                    )
                // 源文件的压缩结果若尚未记为输出，在删除前补录为输出节省。
                db.compressionDao().historyForSource(uri).forEach { legacy ->
                    if (legacy.outputUri.isBlank()) return@forEach
                    // Outputs already recorded are left alone.
                    if (dao.output(legacy.outputUri) != null) return@forEach
                    // An output that is not being deleted in this call is recorded only while it
                    // can still be opened. Outputs deleted here are recorded first, so their bytes
                    // enter the totals before their own delete.
                    if (legacy.outputUri !in uris &&
                        !MediaAccess.canOpen(context, Uri.parse(legacy.outputUri))
                    ) {
                        return@forEach
                    }
                    // A blank taskId falls back to the history row id; for example, id 42 gives
                    // "legacy-42".
                    outputInside(
                        taskId = "legacy-${legacy.taskId.ifBlank { legacy.id.toString() }}",
                        uri = legacy.outputUri,
                        bytes = legacy.compressedSize
                    )
                }
                // The eventId is fixed per media key, so deleting the same media again inserts no
                // second row.
                val event = AchievementEvent(
                    eventId = "delete:${source.mediaKey}",
                    mediaKey = source.mediaKey,
                    mediaUri = uri,
                    kind = "DELETE",
                    status = "DELETE",
                    bytes = source.bytes,
                    createdAt = maxOf(System.currentTimeMillis(), (dao.latestTime(source.mediaKey) ?: 0L) + 1)
                )
                // An insert returning -1 wrote no row and is not counted as a deletion.
                if (dao.insert(event) != -1L) occurrences++
                db.organizeDao().delete(uri)
            }
            val releasedIncrement = releasedInside() - releasedBefore
            applyInside(deleted = occurrences, released = releasedIncrement)
        }
        if (changed) evaluateUnlocks(announce = true)
    }

    /**
     * Re-summarizes every event on each call.
     */
    private suspend fun releasedInside(): Long =
        summarizeAchievements(dao.allEvents()).releasedBytes

    private suspend fun outputInside(taskId: String, uri: String, bytes: Long): Boolean {
        // Returns false without writing when the URI already has an output, so repeated reports of
        // the same output count once.
        if (dao.output(uri) != null) return false
        val media = register(uri, bytes)
        dao.insert(
            AchievementEvent(
                eventId = "output:$taskId:$uri",
                mediaKey = media.mediaKey,
                mediaUri = uri,
                kind = "OUTPUT",
                status = "",
                bytes = bytes.coerceAtLeast(0L),
                createdAt = System.currentTimeMillis(),
                chainId = taskId
            )
        )
        return true
    }

    suspend fun output(taskId: String, uri: String, bytes: Long) {
        val changed = db.withTransaction {
            initializeInside()
            val releasedBefore = releasedInside()
            // compressed is 1 only when a new output event was written.
            val compressed = if (outputInside(taskId, uri, bytes)) 1 else 0
            val releasedIncrement = releasedInside() - releasedBefore
            applyInside(compressed = compressed, released = releasedIncrement)
        }
        if (changed) evaluateUnlocks(announce = true)
    }

    suspend fun archived(uris: List<String>) {
        // Needs no initializeInside, because archiving only touches session counters.
        if (uris.isEmpty()) return
        val changed = db.withTransaction { applyInside(collection = uris) }
        if (changed) evaluateUnlocks(announce = true)
    }

    // 开启新会话前先收口所有未结束的会话。
    suspend fun startSession(): String = db.withTransaction {
        // After this close, latestOpen in applyInside resolves to the session inserted below until
        // it is closed.
        closeOpenInside(endedAt = System.currentTimeMillis())
        val now = System.currentTimeMillis()
        val sessionId = UUID.randomUUID().toString()
        sessions.insert(
            AchievementSessionEntity(
                sessionId = sessionId,
                ownerUserId = currentUserId(),
                kind = "SESSION",
                startedAt = now,
                endedAt = null,
                status = "OPEN",
                createdAt = now,
                updatedAt = now
            )
        )
        sessionId
    }

    // 返回当前账号是否有待上传的会话；未登录时返回 false。
    suspend fun finishSession(): Boolean {
        // Closing first lets the evaluation with announce=true see the finished session's totals
        // and emit milestones it reached.
        db.withTransaction { closeOpenInside(endedAt = System.currentTimeMillis()) }
        evaluateUnlocks(announce = true)
        val userId = currentUserId() ?: return false
        return sessions.pendingCount(userId) > 0
    }

    private suspend fun closeOpenInside(endedAt: Long?) {
        sessions.openSessions().forEach { session ->
            sessions.clearMedia(session.sessionId)
            // Sessions without activity are deleted instead of being queued for upload.
            if (!session.hasActivity) {
                sessions.delete(session.sessionId)
            } else {
                sessions.update(
                    session.copy(
                        endedAt = maxOf(endedAt ?: session.updatedAt, session.startedAt),
                        status = "PENDING",
                        updatedAt = System.currentTimeMillis()
                    )
                )
            }
        }
    }

    // 整理和归档按 URI 去重计入当前未结束的会话；没有未结束会话时直接写入一条待上传会话并返回 true。
    private suspend fun applyInside(
        organized: Collection<String> = emptyList(),
        collection: Collection<String> = emptyList(),
        deleted: Int = 0,
        compressed: Int = 0,
        released: Long = 0L
    ): Boolean {
        // Input with nothing in it writes nothing and reports no change.
        if (organized.isEmpty() && collection.isEmpty() && deleted == 0 && compressed == 0 && released == 0L) return false
        val now = System.currentTimeMillis()
        val session = sessions.latestOpen() ?: run {
            sessions.insert(
                AchievementSessionEntity(
                    sessionId = UUID.randomUUID().toString(),
                    ownerUserId = currentUserId(),
                    kind = "SESSION",
                    startedAt = now,
                    endedAt = now,
                    organizedCount = organized.distinct().size,
                    archivedCount = collection.distinct().size,
                    deletedCount = deleted,
                    compressedCount = compressed,
                    releasedBytes = released,
                    status = "PENDING",
                    createdAt = now,
                    updatedAt = now
                )
            )
            // true tells callers that a new pending session exists, so they evaluate unlocks right
            // away.
            return true
        }
        // Each URI is marked once per session and the counts are recounted from those marks, so
        // organizing one photo twice in a session counts once. Deleted, compressed and released
        // values are simply added.
        organized.distinct().forEach { uri ->
            val current = sessions.media(session.sessionId, uri)
                ?: AchievementSessionMediaEntity(session.sessionId, uri, false, false)
            if (!current.organized) sessions.saveMedia(current.copy(organized = true))
        }
        collection.distinct().forEach { uri ->
            val current = sessions.media(session.sessionId, uri)
                ?: AchievementSessionMediaEntity(session.sessionId, uri, false, false)
            if (!current.archived) sessions.saveMedia(current.copy(archived = true))
        }
        sessions.update(
            session.copy(
                organizedCount = sessions.organizedCount(session.sessionId),
                archivedCount = sessions.archivedCount(session.sessionId),
                deletedCount = session.deletedCount + deleted,
                compressedCount = session.compressedCount + compressed,
                releasedBytes = session.releasedBytes + released,
                updatedAt = now
            )
        )
        return false
    }

    private suspend fun undoInside(uris: List<String>) {
        val session = sessions.latestOpen() ?: return
        var changed = false
        uris.distinct().forEach { uri ->
            val current = sessions.media(session.sessionId, uri) ?: return@forEach
            sessions.saveMedia(current.copy(organized = false, archived = false))
            changed = true
        }
        if (!changed) return
        sessions.update(
            session.copy(
                organizedCount = sessions.organizedCount(session.sessionId),
                archivedCount = sessions.archivedCount(session.sessionId),
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * distinctUntilChanged keeps token-only changes from restarting the query, and transformLatest
     * drops the old user's stream when the account changes.
     */
    fun observeOverview(): Flow<AchievementOverview> = AuthSessionStore.session
        .map { it?.user?.userId }
        .distinctUntilChanged()
        .transformLatest { userId -> observeOverviewTransform(this, userId) }
        .flowOn(Dispatchers.Default)

    // 根据可见会话计算已达成的成果并写入解锁记录；announce 时只通知本次新增的结果。
    private suspend fun evaluateUnlocks(announce: Boolean) {
        // A null user becomes the empty namespace for unlock rows, which keeps anonymous unlocks
        // apart from account unlocks.
        val userId = currentUserId()
        val overview = buildAchievementOverview(
            sessions.visible(userId),
            emptyMap(),
            System.currentTimeMillis()
        )
        val namespace = userId.orEmpty()
        val existing = sessions.unlocks(namespace).map { it.code }.toHashSet()
        val unlockedAt = System.currentTimeMillis()
        // The filter inserts as a side effect. Only definitions whose unlock row was actually
        // inserted are kept, so a code already stored is not announced again.
        val newlyUnlocked = reachedDefinitions(overview.metrics).filter { definition ->
            if (definition.id in existing) return@filter false
            sessions.insertUnlock(
                AchievementUnlockEntity(namespace, definition.id, unlockedAt)
            ) != -1L
        }
        // tryEmit never suspends. With no collectors the list is discarded, and with collectors
        // and a full buffer it is dropped.
        if (announce && newlyUnlocked.isNotEmpty()) mutableUnlocked.tryEmit(newlyUnlocked)
    }

    // 没有量化指标的成就由业务事件直接触发解锁。
    suspend fun unlockEvent(id: String) {
        val definition = achievementDefinition(id) ?: return
        // Definitions backed by a metric are unlocked only through evaluateUnlocks.
        if (definition.metric != null) return
        val namespace = currentUserId().orEmpty()
        val inserted = sessions.insertUnlock(
            AchievementUnlockEntity(namespace, definition.id, System.currentTimeMillis())
        )
        if (inserted != -1L) mutableUnlocked.tryEmit(listOf(definition))
    }

    // 把本机匿名会话和解锁记录归属到指定账号。
    suspend fun bindAnonymousDataToUser(userId: String) {
        // Binding and clearing share one transaction, so anonymous unlocks are either moved and
        // cleared together or left as they were.
        db.withTransaction {
            sessions.bindAnonymous(userId)
            sessions.bindAnonymousUnlocks(userId)
            sessions.clearAnonymousUnlocks()
        }
        // Re-evaluates quietly under the bound account's namespace.
        evaluateUnlocks(announce = false)
    }

    suspend fun hasPending(userId: String): Boolean =
        sessions.pendingCount(userId) > 0

    fun shouldPullHistory(userId: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pulledUser = prefs.getString(KEY_PULLED_USER, null)
        val pulledAt = prefs.getLong(KEY_PULLED_AT, 0L)
        // Pulls when the last pull belonged to another user or is older than a day. A fresh
        // install has a null user and 0, so it pulls.
        return pulledUser != userId || System.currentTimeMillis() - pulledAt > PULL_INTERVAL_MS
    }

    // 分批上传待传会话，最多 MAX_UPLOAD_ROUNDS 轮；登录账号变化时立即停止。
    @Throws(JSONException::class)
    suspend fun syncPendingSessions(userId: String, pullHistoryWhenIdle: Boolean) {
        var rounds = 0
        while (rounds < MAX_UPLOAD_ROUNDS) {
            // The token is re-read each round. If the user signs out or switches accounts, the
            // method returns and skips the history pull.
            val token = AuthSessionStore.session.value?.takeIf { it.user.userId == userId }?.accessToken ?: return
            val pending = sessions.pending(userId, UPLOAD_BATCH)
            rounds++
            if (pending.isEmpty()) break
            val response = PhotoApi.uploadAchievementSessions(token, pending.map { it.toRemote() })
            // 服务端拒收的记录与成功的记录一并标记为已同步，避免反复重传。
            val processedIds = (response.synced + response.rejected).toSet()
            // Only ids from this batch are marked, so ids in the response that are not in the
            // batch are ignored.
            val uploadedIds = processedIds.intersect(pending.map { it.sessionId }.toSet())
            if (response.rejected.isNotEmpty()) {
                AppLogger.log("Achievement", "服务端拒收 ${response.rejected.size} 条会话，停止重传")
            }
            // If nothing was acknowledged, the next round would fetch the same batch, so the loop
            // stops.
            if (uploadedIds.isEmpty()) break
            sessions.markSynced(userId, uploadedIds.toList(), System.currentTimeMillis())
            // A short batch means no pending rows remain. The limits cap one call at 50 × 100 =
            // 5000 sessions.
            if (pending.size < UPLOAD_BATCH) break
        }

        if (pullHistoryWhenIdle) pullHistory(userId)
    }

    private suspend fun pullHistory(userId: String) {
        var page = 1
        while (true) {
            val token = AuthSessionStore.session.value?.takeIf { it.user.userId == userId }?.accessToken ?: return
            // Pages start at 1, and each page is stored as SYNCED under this user.
            val (remoteSessions, hasMore) = PhotoApi.achievementSessions(token, page, PULL_PAGE_SIZE)
            val now = System.currentTimeMillis()
            sessions.insertAll(
                remoteSessions.map { remote ->
                    AchievementSessionEntity(
                        sessionId = remote.sessionId,
                        ownerUserId = userId,
                        kind = if (remote.kind == "BASELINE") {
                            // Only BASELINE is kept as it arrives; any other remote kind is stored
                            // as SESSION.
                            remote.kind
                        } else {
                            "SESSION"
                        },
                        startedAt = remote.startedAt,
                        endedAt = remote.endedAt,
                        organizedCount = remote.organizedCount.coerceAtLeast(0),
                        archivedCount = remote.archivedCount.coerceAtLeast(0),
                        deletedCount = remote.deletedCount.coerceAtLeast(0),
                        compressedCount = remote.compressedCount.coerceAtLeast(0),
                        releasedBytes = remote.releasedBytes,
                        status = "SYNCED",
                        createdAt = now,
                        updatedAt = now
                    )
                }
            )
            // Stops on the last page, on an empty page, or after 50 pages, which is at most 10,000
            // sessions at 200 per page.
            if (!hasMore || remoteSessions.isEmpty()) break
            page++
            if (page > MAX_PULL_PAGES) break
        }
        // Reached only after the loop, so an early return on token loss leaves the previous pull
        // time in place.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PULLED_USER, userId)
            .putLong(KEY_PULLED_AT, System.currentTimeMillis())
            .apply()
        evaluateUnlocks(announce = false)
    }

    /**
     * Sessions without an end send updatedAt as their end time.
     */
    private fun AchievementSessionEntity.toRemote() = RemoteAchievementSession(
        sessionId = sessionId,
        kind = kind,
        startedAt = startedAt,
        endedAt = endedAt ?: updatedAt,
        organizedCount = organizedCount,
        archivedCount = archivedCount,
        deletedCount = deletedCount,
        compressedCount = compressedCount,
        releasedBytes = releasedBytes
    )

    private fun currentUserId(): String? = AuthSessionStore.session.value?.user?.userId

    companion object {
        /**
         * SupervisorJob keeps one failed launch from cancelling the other launches in the scope.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * Up to 4 lists can wait for slow collectors before tryEmit starts dropping.
         */
        private val mutableUnlocked = MutableSharedFlow<List<AchievementDefinition>>(extraBufferCapacity = 4)

        val unlocked: SharedFlow<List<AchievementDefinition>> = mutableUnlocked

        /**
         * Fire-and-forget: the caller cannot observe completion or failure.
         */
        fun recordEvent(context: Context, id: String) {
            val appContext = context.applicationContext
            // Uses the application context, so the background work holds no shorter-lived context.
            scope.launch { AchievementRepository(appContext).unlockEvent(id) }
        }

        fun recordArchived(context: Context, uris: List<String>) {
            if (uris.isEmpty()) return
            val appContext = context.applicationContext
            scope.launch { AchievementRepository(appContext).archived(uris) }
        }

        private const val PREFS = "achievement_sessions"
        private const val KEY_PULLED_USER = "pulled_user"
        private const val KEY_PULLED_AT = "pulled_at"
        private const val KEY_BASELINE_SEEDED = "baseline_seeded"
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        private const val PULL_INTERVAL_MS = 24L * 60L * 60L * 1000L
        private const val UPLOAD_BATCH = 100
        private const val MAX_UPLOAD_ROUNDS = 50
        private const val PULL_PAGE_SIZE = 200
        private const val MAX_PULL_PAGES = 50

        /**
         * Volatile makes the write visible across threads for the once-per-process close of stale
         * sessions.
         */
        @Volatile
        private var staleSessionsClosed = false
    }
}
