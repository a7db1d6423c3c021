/*
 * Holds the media state that the UI reads. A MediaStore scan fills _media. Most other exposed
 * values are Room or settings flows turned into StateFlows, which stay live for five seconds after
 * the last collector leaves. Derived flows join the media list with favorites, similarity groups
 * and organize records. The init blocks keep the home-screen widget snapshot and the similarity
 * state collector in step with those flows. User actions launch coroutines in viewModelScope, and
 * organize, favorite, achievement-session and similarity-start writes each run under their own
 * Mutex. Scans, folder refreshes and similarity-delete batches share timing fields that decide
 * whether a new request cancels, joins or waits behind the running one.
 */
package com.jalnetra.photo.ui.home

import android.app.Application
import android.app.RecoverableSecurityException
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.AchievementRepository
import com.jalnetra.photo.data.AchievementSyncWorker
import com.jalnetra.photo.data.CompressionProfile
import com.jalnetra.photo.data.MediaAccess
import com.jalnetra.photo.data.MediaRepository
import com.jalnetra.photo.data.VideoCompressionRepository
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.diagnostics.MemoryDiagnosticCollections
import com.jalnetra.photo.data.diagnostics.MemoryDiagnostics
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.FavoriteMediaEntity
import com.jalnetra.photo.data.local.MediaReferenceReconciler
import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.data.local.SimilarityExclusionEntity
import com.jalnetra.photo.data.local.SimilarityIndexStateEntity
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.data.similarity.SimilarityIndexWorker
import com.jalnetra.photo.data.similarity.SimilarityResultCache
import com.jalnetra.photo.data.similarity.SimilaritySchedulePolicy
import com.jalnetra.photo.domain.AchievementOverview
import com.jalnetra.photo.domain.AchievementSummary
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.domain.SimilarityIndexState
import com.jalnetra.photo.domain.VideoThreshold
import com.jalnetra.photo.domain.isOnThisDay
import com.jalnetra.photo.domain.summarizeAchievements
import com.jalnetra.photo.widget.OrganizeWidgetSnapshot
import com.jalnetra.photo.widget.OrganizeWidgetStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MediaViewModel(application: Application) : AndroidViewModel(application), MemoryDiagnosticCollections {
    /**
     * True only after startSession() has run under achievementSessionMutex, so a "stop" that
     * arrives without a matching start does nothing.
     */
    private var achievementSessionStarted = false
    /**
     * Set by analyzeSimilaritiesNow on every path except a cache hit. It is internal, so it can be
     * read and reset outside this class.
     */
    internal var awaitingUserAnalysisResult = false
    /**
     * elapsedRealtime of the last markAppBackgrounded call. Zero means no background mark is
     * pending, and refreshFolderCatalogIfReturned resets it to zero each time it reads it.
     */
    private var backgroundedAt = 0L
    /**
     * Cancelled together with scanJob whenever a scan restarts or a similarity-delete batch
     * begins.
     */
    internal var captureDateJob: Job? = null
    /**
     * Passed to MemoryDiagnostics.cancelRequested before each new scan, when a delete batch
     * starts, and in onCleared.
     */
    internal var diagnosticScanId: String? = null
    private var folderRefreshJob: Job? = null
    internal var fullMediaAccess = false
    /**
     * Both timestamps use the elapsedRealtime clock, so wall-clock changes cannot shift the
     * throttling windows. Zero means no request has been made yet.
     */
    private var lastFolderRefreshAt = 0L
    private var lastScanRequestAt = 0L
    private var scanJob: Job? = null
    internal var supersededScanCount = 0

    internal val repo = MediaRepository(application)
    private val database = AppDatabase.getInstance(application)
    private val achievements = AchievementRepository(application)
    /**
     * Events are reversed before they are summarized, and the summary runs on Dispatchers.Default
     * so the collector's thread is not blocked.
     */
    val achievementSummary: StateFlow<AchievementSummary> =
        database.achievementDao().observeEvents()
            .map { summarizeAchievements(it.asReversed()) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AchievementSummary())

    /**
     * A missing state row maps to 0L, the same value as the initial value.
     */
    val achievementStart: StateFlow<Long> =
        database.achievementDao().observeState()
            .map { it?.startedAt ?: 0L }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)

    /**
     * Initializers and init blocks run in declaration order. launch returns at once, so the
     * properties below are built without waiting for initialize() to finish.
     */
    init {
        viewModelScope.launch { achievements.initialize() }
    }

    val achievementOverview: StateFlow<AchievementOverview> =
        achievements.observeOverview()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AchievementOverview())

    private val achievementSessionMutex = Mutex()
    private val organizeDao = database.organizeDao()
    internal val similarityDao = database.similarityDao()
    private val compressionDao = database.compressionDao()
    internal val favoriteDao = database.favoriteDao()
    internal val mediaReferenceReconciler = MediaReferenceReconciler(database)
    val settings = SettingsStore(application)
    /**
     * Shares compressionDao with totalSpaceSaved, so compression results written through this
     * repository also change the saved-space total.
     */
    val videoCompressor = VideoCompressionRepository(application, compressionDao)

    init {
        // recoverPending also runs from recoverPendingOperations, so pending compression is
        // recovered once at construction and again on each foreground recovery.
        viewModelScope.launch { videoCompressor.recoverPending() }
    }

    val videoCompressionTasks: StateFlow<List<VideoCompressionTaskEntity>> = videoCompressor.tasks
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val videoCompressionHistory: StateFlow<List<CompressionHistoryEntity>> = videoCompressor.history
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * 200 is shown until settings emit. setVideoThresholdMb keeps stored values within 50..2048.
     */
    val videoThresholdMb: StateFlow<Int> = settings.videoThresholdMb
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 200)
    val recycleBinEnabled: StateFlow<Boolean> = settings.recycleBin
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val immersiveBackgroundEnabled: StateFlow<Boolean> = settings.immersiveBackground
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    /**
     * Internal so that the scan code outside this class can publish the scanned list. Every
     * derived media flow below recomputes when it changes.
     */
    internal val _media = MutableStateFlow<List<MediaItem>>(emptyList())
    val media: StateFlow<List<MediaItem>> = _media.asStateFlow()
    val favoriteUris: StateFlow<Set<String>> = favoriteDao.observeUris()
        .map { it.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())
    /**
     * Opens its own subscription to the favorite URIs rather than reusing favoriteUris. Favorites
     * whose URI is not in the current media list are dropped. Items are sorted newest first by
     * dateTaken, with ties broken by newer added, so for two items with the same dateTaken the one
     * added later comes first.
     */
    val favoriteMedia: StateFlow<List<MediaItem>> = combine(
        media,
        favoriteDao.observeUris()
    ) { currentMedia, favorites ->
        currentMedia.filter { it.uri.toString() in favorites }
            .sortedWith(compareByDescending<MediaItem> { it.dateTaken }.thenByDescending { it.added })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Cleared by setSimilarityDeleteRunning(true) so no spinner stays up while a scan is
     * cancelled.
     */
    internal val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    internal val _scanCompleted = MutableStateFlow(false)
    val scanCompleted: StateFlow<Boolean> = _scanCompleted.asStateFlow()
    private val organizeWriteMutex = Mutex()
    private val favoriteWriteMutex = Mutex()
    private val similarityStartMutex = Mutex()

    /**
     * The stateIn initial list gives size 0 first, and drop(1) discards that first distinct size.
     * Only later changes in task count refresh the widget, for example 0 to 1 when a task is
     * enqueued. This collector lives as long as the ViewModel, so WhileSubscribed never stops
     * videoCompressionTasks.
     */
    init {
        viewModelScope.launch {
            videoCompressionTasks
                .map { tasks -> tasks.size }
                .distinctUntilChanged()
                .drop(1)
                .collect { refreshWidgetSnapshot() }
        }
    }

    /**
     * An unknown status string falls back to IDLE instead of throwing from valueOf. A missing row
     * gives the default state.
     */
    val similarityIndexState: StateFlow<SimilarityIndexState> = similarityDao.observeState()
        .map { entity ->
            entity?.let {
                SimilarityIndexState(runCatching { SimilarityIndexState.Status.valueOf(it.status) }.getOrDefault(SimilarityIndexState.Status.IDLE), it.processed, it.total, it.lastCompletedAt, it.message)
            } ?: SimilarityIndexState()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SimilarityIndexState())
    internal val _similarityIndexCurrent = MutableStateFlow(true)
    val similarityIndexCurrent: StateFlow<Boolean> = _similarityIndexCurrent.asStateFlow()
    /**
     * Hints are sent with tryEmit. With no replay, a hint sent while nothing collects is lost. The
     * single extra buffer slot lets a slow collector fall one hint behind, and any further hint is
     * dropped because tryEmit returns false.
     */
    internal val _similarityActionHint = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val similarityActionHint: SharedFlow<String> = _similarityActionHint.asSharedFlow()
    /**
     * Counts the excluded groups the exclusion pairs form.
     */
    val excludedSimilarityGroupCount: StateFlow<Int> = ExclusionCountFlow(similarityDao.observeExclusions())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Collecting here keeps similarityIndexState subscribed for the ViewModel's whole life, so its
     * WhileSubscribed timeout never stops it.
     */
    init {
        viewModelScope.launch {
            similarityIndexState.collect(SimilarityStateCollector(this@MediaViewModel))
        }
    }

    /**
     * Recomputed on Dispatchers.Default whenever the media list, the groups or the members emit.
     */
    val similarPhotos: StateFlow<List<MediaItem>> = combine(
        media,
        similarityDao.observeGroups(),
        similarityDao.observeMembers()
    ) { mediaList, groups, members ->
        combineSimilarPhotos(mediaList, groups, members)
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Counts only groups with a non-null id and at least two items present. For items in groups A,
     * A, B and one with no group, the result is 1.
     */
    val similarCount: StateFlow<Int> = similarPhotos
        .map { items ->
            items.groupBy { it.similarityGroupId }
                .count { (groupId, groupItems) ->
                    groupId != null && groupItems.size > 1
                }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val organizeCount: StateFlow<Int> = organizeDao.observeCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val organizedRecords: StateFlow<List<OrganizeRecordEntity>> = organizeDao.observeAllRecordsOrdered()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val deleteCount: StateFlow<Int> = organizeDao.observeCountByStatus("DELETE")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val deleteSize: StateFlow<Long> = organizeDao.observeTotalSizeByStatus("DELETE")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)
    val deletedRecords: StateFlow<List<OrganizeRecordEntity>> = organizeDao.observeByStatus("DELETE")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * canOpen runs once per matching item and reaches storage, which is why this flow runs on
     * Dispatchers.IO. Negative sizes count as zero, so deleted records for items of 10 and -1
     * bytes that still open give 10.
     */
    val reclaimableBytes: StateFlow<Long> = combine(
        deletedRecords,
        media
    ) { records, currentMedia ->
        val deletedUris = records.mapTo(HashSet()) { it.mediaUri }
        // Only files that still exist and can be opened count as reclaimable
        currentMedia
            .filter { it.uri.toString() in deletedUris && MediaAccess.canOpen(getApplication(), it.uri) }
            .sumOf { it.size.coerceAtLeast(0L) }
    }
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)
    val totalSpaceSaved: StateFlow<Long> = compressionDao.observeTotalSaved()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)
    val organizedUris: StateFlow<Set<String>> = organizeDao.observeAllUris()
        .map { it.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())
    val organizeStatuses: StateFlow<Map<String, OrganizeStatus>> = MediaViewModelStatusFlow(organizeDao.observeAllRecords(), this)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * The snapshot built here serves only as a change key, paired with scanCompleted, for
     * distinctUntilChanged. It is thrown away, and refreshWidgetSnapshot rebuilds the snapshot
     * from current values and the database's organized URIs. This collection also keeps all five
     * input flows active for the ViewModel's life.
     */
    init {
        viewModelScope.launch {
            combine(
                media,
                organizedUris,
                similarCount,
                videoThresholdMb,
                scanCompleted
            ) { currentMedia, organized, similar, threshold, completed ->
                OrganizeWidgetSnapshot(
                    screenshotTotal = currentMedia.count {
                        it.isScreenshot && it.uri.toString() !in organized
                    },
                    screenshotOrganized = currentMedia.count {
                        it.isScreenshot && it.uri.toString() in organized
                    },
                    similarGroups = similar,
                    bigVideos = currentMedia.count {
                        it.type == MediaType.VIDEO &&
                            it.size >= VideoThreshold.bytes(threshold)
                    },
                    onThisDayItems = currentMedia.count { it.isOnThisDay() },
                    randomPhotos = currentMedia.count {
                        it.type == MediaType.PHOTO &&
                            it.uri.toString() !in organized
                    },
                    randomVideos = currentMedia.count {
                        it.type == MediaType.VIDEO &&
                            it.uri.toString() !in organized
                    }
                ) to completed
            }
                .distinctUntilChanged()
                .collect { refreshWidgetSnapshot() }
        }
    }

    /**
     * While a similarity-delete batch runs, this gate makes scan() return early.
     * setSimilarityDeleteRunning(false) then ends the gate and triggers one rescan.
     */
    private val similarityDeleteScanGate = MediaScanBatchGate()
    /**
     * Registers this ViewModel with MemoryDiagnostics. onCleared uses the returned id to report
     * the end of its life.
     */
    private val memoryDiagnosticId: Long = MemoryDiagnostics.ownerCreated(this, "viewModel")

    /**
     * Reads each flow's current value. A WhileSubscribed flow with no collector reports its last
     * cached or initial value, not a fresh count.
     */
    override fun memoryCollectionSizes(): Map<String, Long> = mapOf(
        "mediaEntries" to media.value.size.toLong(),
        "similarEntries" to similarPhotos.value.size.toLong(),
        "organizedEntries" to organizedRecords.value.size.toLong(),
        "deletedEntries" to deletedRecords.value.size.toLong(),
        "favoriteEntries" to favoriteUris.value.size.toLong(),
        "statusEntries" to organizeStatuses.value.size.toLong()
    )

    /**
     * Requests cancellation of the diagnostic scan and ends the diagnostics registration before
     * the scope is torn down by super.
     */
    override fun onCleared() {
        MemoryDiagnostics.cancelRequested(diagnosticScanId)
        MemoryDiagnostics.ownerEnded(memoryDiagnosticId, "viewModel")
        super.onCleared()
    }

    /**
     * A true value always starts a session, even a repeated one. A false value finishes only a
     * started session. A sync is queued only if finishSession() returns true and a signed-in user
     * id exists, and that sync pushes without pulling remote data.
     */
    fun setAchievementSessionActive(active: Boolean) {
        viewModelScope.launch {
            achievementSessionMutex.withLock {
                if (active) {
                    achievements.startSession()
                    achievementSessionStarted = true
                } else if (achievementSessionStarted) {
                    achievementSessionStarted = false
                    if (achievements.finishSession()) {
                        AuthSessionStore.session.value?.user?.userId?.let { userId ->
                            AchievementSyncWorker.enqueue(
                                context = getApplication(),
                                userId = userId,
                                pullRemote = false,
                                reason = "organize_exit"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * A null user only cancels sync work and leaves the session flag alone. Otherwise anonymous
     * data is bound to the user first, under the session mutex, so binding cannot interleave with
     * finishing a session. A sync is queued when remote history should be pulled or local items
     * are pending.
     */
    fun onAuthUserChanged(userId: String?) {
        if (userId == null) {
            AchievementSyncWorker.cancel(getApplication())
            return
        }
        viewModelScope.launch {
            achievementSessionMutex.withLock {
                achievements.bindAnonymousDataToUser(userId)
                val pullRemote = achievements.shouldPullHistory(userId)
                if (pullRemote || achievements.hasPending(userId)) {
                    AchievementSyncWorker.enqueue(
                        context = getApplication(),
                        userId = userId,
                        pullRemote = pullRemote,
                        reason = "login"
                    )
                }
            }
        }
    }

    /**
     * A snapshot of the photos in _media at call time, passed to the similarity worker when it is
     * enqueued.
     */
    internal fun currentPhotos(): List<MediaItem> = _media.value.filter { it.type == MediaType.PHOTO }

    fun setFullMediaAccess(value: Boolean) {
        fullMediaAccess = value
    }

    /**
     * Starting a batch opens the gate, cancels any running scan and capture-date work, and clears
     * loading. Ending a batch does nothing if no gate is open. Otherwise it runs a single rescan,
     * however many requests were deferred; three scan calls made during the batch lead to one scan
     * afterwards.
     */
    fun setSimilarityDeleteRunning(running: Boolean) {
        if (running) {
            similarityDeleteScanGate.begin()
            MemoryDiagnostics.cancelRequested(diagnosticScanId)
            scanJob?.cancel()
            captureDateJob?.cancel()
            _loading.value = false
            return
        }
        if (!similarityDeleteScanGate.active) return
        val deferred = similarityDeleteScanGate.end()
        AppLogger.event("Scan", "delete_batch_refresh", "complete", details = mapOf("deferredRequests" to deferred))
        refreshAfterPermanentDelete()
    }

    /**
     * Only one scanJob exists at a time, and each accepted request cancels the previous one. A
     * repeat "app_resumed" request is merged into the running scan if it arrives within 1.5 s of
     * the last accepted request.
     */
    fun scan(
        debounceMs: Long = 0L,
        reason: String = "unspecified"
    ) {
        // Deferred requests return before lastScanRequestAt is touched, so they do not move the
        // merge window.
        if (similarityDeleteScanGate.defer()) return
        val now = SystemClock.elapsedRealtime()
        // The window is measured from the last accepted request because a merged request does not
        // update the timestamp. For a scan accepted at t=1000, an app_resumed request at t=2000 is
        // merged (1000 < 1500), while one at t=2600 restarts the scan.
        if (
            reason == "app_resumed" &&
            scanJob?.isActive == true &&
            now - lastScanRequestAt < STARTUP_SCAN_COALESCE_MS
        ) {
            AppLogger.event(
                "Scan",
                "media_scan",
                "coalesced",
                details = mapOf(
                    "reason" to reason,
                    "activeReasonWindowMs" to now - lastScanRequestAt
                )
            )
            return
        }
        lastScanRequestAt = now
        MemoryDiagnostics.cancelRequested(diagnosticScanId)
        scanJob?.cancel()
        captureDateJob?.cancel()
        // MediaScanRun is the scan's body: debounce, MediaStore scan, capture dates, reconcile and
        // similarity scheduling.
        scanJob = viewModelScope.launch { MediaScanRun(debounceMs, this@MediaViewModel, reason).run() }
    }


    fun markAppBackgrounded() {
        backgroundedAt = SystemClock.elapsedRealtime()
    }

    /**
     * With no background mark, elapsed is 0 and the method returns. Being away 5 s does nothing;
     * being away 10 s triggers a refresh with a 120 ms debounce. The mark is cleared first, so a
     * second return without a new background mark does not refresh.
     */
    fun refreshFolderCatalogIfReturned() {
        val elapsed = if (backgroundedAt <= 0L) 0L else SystemClock.elapsedRealtime() - backgroundedAt
        backgroundedAt = 0L
        if (elapsed < FOLDER_REFRESH_MIN_AWAY_MS) return
        refreshFolderCatalog(debounceMs = 120L, reason = "app_returned")
    }

    /**
     * At most one refresh starts per 30 s after the first one. A new refresh cancels the previous
     * job. The job waits out the debounce and then logs the reason.
     */
    fun refreshFolderCatalog(
        debounceMs: Long = 0L,
        reason: String = "unspecified"
    ) {
        val now = SystemClock.elapsedRealtime()
        if (lastFolderRefreshAt > 0L && now - lastFolderRefreshAt < FOLDER_REFRESH_MIN_INTERVAL_MS) return
        if (folderRefreshJob?.isActive == true && now - lastFolderRefreshAt < STARTUP_SCAN_COALESCE_MS) {
            return
        }
        lastFolderRefreshAt = now
        folderRefreshJob?.cancel()
        folderRefreshJob = viewModelScope.launch {
            if (debounceMs > 0L) {
                delay(debounceMs)
            }
            AppLogger.log("Scan", "folder catalog refresh: $reason")
        }
    }

    /**
     * The recommended item is kept, or else the first item; an empty list returns at once. Each
     * exclusion pair stores the lexicographically smaller URI as leftUri, so a keep of "b" with an
     * item of "a" stores ("a", "b") whichever of the two is kept. Members are deleted before their
     * group. The worker is enqueued whether or not a group id was found.
     */
    fun excludeSimilarityGroup(items: List<MediaItem>) {
        val keep = items.firstOrNull { it.recommendedKeep } ?: items.firstOrNull() ?: return
        viewModelScope.launch {
            SimilarityIndexWorker.invalidateGroupCache(getApplication())
            items.filterNot { it.uri == keep.uri }.forEach { item ->
                similarityDao.exclude(
                    SimilarityExclusionEntity(
                        leftUri = minOf(keep.uri.toString(), item.uri.toString()),
                        rightUri = maxOf(keep.uri.toString(), item.uri.toString()),
                        createdAt = System.currentTimeMillis()
                    )
                )
            }
            val groupId = items.firstNotNullOfOrNull { it.similarityGroupId }
            if (groupId == null) {
                SimilarityIndexWorker.enqueue(getApplication())
                return@launch
            }
            similarityDao.deleteMembers(groupId)
            similarityDao.deleteGroup(groupId)
            SimilarityIndexWorker.enqueue(getApplication())
        }
    }

    /**
     * Removes the same ordered pairs that excludeSimilarityGroup wrote, then starts analysis at
     * once with the current photos so the group can be rebuilt.
     */
    fun restoreSimilarityGroup(items: List<MediaItem>) {
        val keep = items.firstOrNull { it.recommendedKeep } ?: items.firstOrNull() ?: return
        viewModelScope.launch {
            SimilarityIndexWorker.invalidateGroupCache(getApplication())
            items.filterNot { it.uri == keep.uri }.forEach { item ->
                similarityDao.removeExclusion(
                    minOf(keep.uri.toString(), item.uri.toString()),
                    maxOf(keep.uri.toString(), item.uri.toString())
                )
            }
            SimilarityIndexWorker.enqueueNow(getApplication(), photos = currentPhotos())
        }
    }

    /**
     * Clears every exclusion and the cached groups but enqueues no analysis, so groups come back
     * only on a later analysis run.
     */
    fun restoreAllExcludedSimilarityGroups() {
        viewModelScope.launch {
            SimilarityIndexWorker.invalidateGroupCache(getApplication())
            similarityDao.clearExclusions()
        }
    }

    /**
     * The whole decision runs under similarityStartMutex, so two quick taps cannot both enqueue
     * work. The branches are checked in order: a queued or running job that is really executing is
     * left alone; a running state with no work behind it is resumed; a full rebuild already queued
     * is left alone; a cache hit skips analysis. Only after these checks does a new run get
     * queued.
     */
    fun analyzeSimilaritiesNow(fullRebuild: Boolean = false) {
        viewModelScope.launch {
            similarityStartMutex.withLock {
            val current = similarityDao.currentState()
            val isRunning = current?.status in setOf("ANALYZING", "CANDIDATES", "VERIFYING", "GROUPING")
            val isQueued = SimilaritySchedulePolicy.isImmediateQueued(
                current?.status,
                current?.message
            )
            // Compares against the message this method writes for a full rebuild further down, so
            // only a queued full rebuild matches.
            val isFullQueued = current?.status == "QUEUED" &&
                current.message == "正在重新分析全部照片"
            // The in-process check runs first. The work query on Dispatchers.IO runs only when
            // that check is false.
            val workRunning = SimilarityIndexWorker.isAnalysisRunning() ||
                withContext(Dispatchers.IO) { isSimilarityWorkPresent() }
            if (!fullRebuild && isQueued && workRunning) {
                awaitingUserAnalysisResult = true
                AppLogger.log("Similarity", "分析任务已在运行，忽略重复启动: ${current?.status}")
                _similarityActionHint.tryEmit("分析正在进行，当前分组仍可整理")
                return@withLock
            }
            if (!fullRebuild && isRunning && workRunning) {
                awaitingUserAnalysisResult = true
                AppLogger.log("Similarity", "分析任务已在运行，忽略重复启动: ${current?.status}")
                _similarityActionHint.tryEmit("分析正在进行，当前分组仍可整理")
                return@withLock
            }
            // The stored status says the analysis is running but no work backs it, so the worker
            // is enqueued with resume = true instead of starting over.
            if (!fullRebuild && isRunning && !workRunning) {
                awaitingUserAnalysisResult = true
                SimilarityIndexWorker.enqueueNow(
                    getApplication(),
                    resume = true,
                    photos = currentPhotos()
                )
                AppLogger.log("Similarity", "分析任务已中断，已从断点继续: ${current?.status}")
                _similarityActionHint.tryEmit("正在从断点继续分析")
                return@withLock
            }
            if (fullRebuild && isFullQueued && !isRunning) {
                awaitingUserAnalysisResult = true
                AppLogger.log("Similarity", "全部重析已在排队，忽略重复启动")
                _similarityActionHint.tryEmit("正在重新分析全部照片，请稍候")
                return@withLock
            }
            // The cache check applies only to a non-full run after a completed scan with fewer
            // than 20,000 photos. With exactly 20,000 photos it is skipped and a new run is
            // queued.
            if (!fullRebuild && scanCompleted.value) {
                val photos = media.value.filter { it.type == MediaType.PHOTO }
                if (photos.size < 20_000) {
                    val cached = withContext(Dispatchers.IO) {
                        loadCachedFeatures()
                    }
                    // Normalized to (smaller, larger) pairs, the same order excludeSimilarityGroup
                    // stores, so stored pairs in either order compare equal.
                    val exclusions = similarityDao.exclusions().map {
                        if (it.leftUri <= it.rightUri) it.leftUri to it.rightUri
                        else it.rightUri to it.leftUri
                    }.toSet()
                    val previousDone = current?.status == "COMPLETE" ||
                        (current?.lastCompletedAt ?: 0L) > 0L
                    // When no version is stored, the default of 1 is read, and any value other
                    // than 15 counts as a changed version.
                    val comparisonVersion = SimilarityResultCache.prefs(getApplication())
                        .getInt("comparison_version", 1)
                    val versionChanged = comparisonVersion != 15
                    if (
                        SimilarityResultCache.isCacheHit(
                            photos = photos,
                            cached = cached,
                            exclusions = exclusions,
                            previousDone = previousDone,
                            completedFingerprint = SimilarityResultCache.completedFingerprint(
                                getApplication()
                            ),
                            versionChanged = versionChanged
                        )
                    ) {
                        AppLogger.log("Similarity", "刷新未发现变化，跳过分析任务")
                        _similarityActionHint.tryEmit("照片未变化，当前结果已是最新")
                        return@withLock
                    }
                }
            }
            // The QUEUED state is written before enqueueing, with processed reset to 0 and the
            // earlier lastCompletedAt kept. The state therefore shows the new run as queued even
            // before the worker starts.
            awaitingUserAnalysisResult = true
            val total = media.value.count { it.type == MediaType.PHOTO }
            similarityDao.updateState(
                SimilarityIndexStateEntity(
                    status = "QUEUED",
                    processed = 0,
                    total = total,
                    lastCompletedAt = current?.lastCompletedAt ?: 0L,
                    message = if (fullRebuild) "正在重新分析全部照片" else "立即分析已启动"
                )
            )
            SimilarityIndexWorker.enqueueNow(
                getApplication(),
                fullRebuild = fullRebuild,
                photos = currentPhotos()
            )
            if (fullRebuild) {
                AppLogger.log("Similarity", "用户请求重新分析全部照片")
            }
            }
        }
    }

    /**
     * The log shows the size in whole KB by integer division, so 1536 bytes prints as 1KB. The
     * widget refresh runs after the lock is released, so it does not hold up other organize
     * writes.
     */
    fun saveOrganizeResult(item: MediaItem, status: OrganizeStatus) {
        viewModelScope.launch {
            organizeWriteMutex.withLock {
                AppLogger.log("Organize", "${status.name} — ${item.name} (${item.size / 1024}KB)")
                achievements.organize(listOf(item), status.name)
            }
            refreshWidgetSnapshot()
        }
    }

    fun undoOrganizeResult(item: MediaItem) {
        viewModelScope.launch {
            organizeWriteMutex.withLock {
                AppLogger.log("Organize", "UNDO · ${item.name}")
                achievements.undo(listOf(item.uri.toString()))
            }
            refreshWidgetSnapshot()
        }
    }

    /**
     * An empty list returns without launching a coroutine.
     */
    fun saveOrganizeResults(items: List<MediaItem>, status: OrganizeStatus) {
        if (items.isEmpty()) return
        viewModelScope.launch {
            organizeWriteMutex.withLock { achievements.organize(items, status.name) }
            refreshWidgetSnapshot()
        }
    }

    /**
     * onComplete runs after the undo and the widget refresh finish, on the viewModelScope
     * dispatcher (the main thread).
     */
    fun resetOrganizeResults(items: List<MediaItem>, onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            organizeWriteMutex.withLock { achievements.undo(items.map { it.uri.toString() }) }
            refreshWidgetSnapshot()
            onComplete()
        }
    }

    /**
     * Until the first scan completes, the widget store only refreshes its own data. After that,
     * the snapshot is rebuilt from the current media, similar-group count and threshold.
     */
    private suspend fun refreshWidgetSnapshot() {
        if (!scanCompleted.value) {
            OrganizeWidgetStore.refresh(getApplication())
            return
        }
        writeWidgetSnapshot(
            currentMedia = media.value,
            currentSimilarCount = similarCount.value,
            currentVideoThresholdMb = videoThresholdMb.value
        )
    }

    /**
     * Organized URIs are read from the database rather than from organizedUris, so the result does
     * not depend on that flow having a collector. The threshold in MB is turned into bytes by
     * VideoThreshold.bytes before comparing.
     */
    internal suspend fun writeWidgetSnapshot(
        currentMedia: List<MediaItem>,
        currentSimilarCount: Int,
        currentVideoThresholdMb: Int
    ): Boolean =
        withContext(Dispatchers.Default) {
            val organized = organizeDao.allUris().toHashSet()
            val screenshots = currentMedia.filter { it.isScreenshot }
            OrganizeWidgetStore.update(
                context = getApplication(),
                snapshot = OrganizeWidgetSnapshot(
                    screenshotTotal = screenshots.size,
                    screenshotOrganized = screenshots.count { it.uri.toString() in organized },
                    similarGroups = currentSimilarCount,
                    bigVideos = currentMedia.count {
                        it.type == MediaType.VIDEO &&
                            it.size >= VideoThreshold.bytes(currentVideoThresholdMb)
                    },
                    onThisDayItems = currentMedia.count { it.isOnThisDay() },
                    randomPhotos = currentMedia.count {
                        it.type == MediaType.PHOTO &&
                            it.uri.toString() !in organized
                    },
                    randomVideos = currentMedia.count {
                        it.type == MediaType.VIDEO &&
                            it.uri.toString() !in organized
                    }
                )
            )
        }

    /**
     * Values are clamped before saving, so 10 is stored as 50 and 5000 as 2048.
     */
    fun setVideoThresholdMb(value: Int) {
        viewModelScope.launch { settings.setVideoThresholdMb(value.coerceIn(50, 2048)) }
    }

    /**
     * The contains check and the write share one mutex, so two quick taps toggle twice instead of
     * both adding.
     */
    fun toggleFavorite(item: MediaItem) {
        viewModelScope.launch {
            favoriteWriteMutex.withLock {
                val uri = item.uri.toString()
                if (favoriteDao.contains(uri)) favoriteDao.remove(uri)
                else favoriteDao.add(FavoriteMediaEntity(uri, System.currentTimeMillis()))
            }
        }
    }

    fun enqueueVideoCompression(items: List<MediaItem>, profile: CompressionProfile?) {
        viewModelScope.launch { videoCompressor.enqueue(items, profile) }
    }

    fun cancelVideoCompression(taskId: String) {
        viewModelScope.launch { videoCompressor.cancel(taskId) }
    }

    fun retryVideoCompression(taskId: String) {
        viewModelScope.launch { videoCompressor.retry(taskId) }
    }

    fun clearFinishedVideoCompressionTasks() {
        viewModelScope.launch { videoCompressor.removeCompletedTasks() }
    }

    /**
     * onResult is called from the viewModelScope coroutine once the delete finishes, with its
     * Boolean result.
     */
    fun deleteCompressedVideo(taskId: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch { onResult(videoCompressor.deleteCompressedOutput(taskId)) }
    }

    // The names the organize page calls these actions by.
    fun deleteCompressionResult(taskId: String, onResult: (Boolean) -> Unit) = deleteCompressedVideo(taskId, onResult)
    /**
     * Launches one independent delete per id and discards each result.
     */
    fun deleteCompressionResults(taskIds: List<String>) = taskIds.forEach { deleteCompressedVideo(it) {} }
    fun deleteCompressionArtifact(taskId: String) = deleteCompressedVideo(taskId) {}
    fun deleteCompressionArtifacts(taskIds: List<String>) = deleteCompressionResults(taskIds)
    fun clearCompressionHistory() = clearFinishedVideoCompressionTasks()
    fun analyzeSimilarities() = analyzeSimilaritiesNow()
    fun resetSimilarityIndex() = analyzeSimilaritiesNow(fullRebuild = true)
    // Deleting from the organize page marks the items DELETE, the same as a swipe to delete.
    fun deleteItems(items: List<MediaItem>) = saveOrganizeResults(items, OrganizeStatus.DELETE)
    fun deleteOriginalVideos(items: List<MediaItem>) = saveOrganizeResults(items, OrganizeStatus.DELETE)

    // Foreground recovery steps, run in this order on ON_START. Only compression keeps pending
    // work in this tree; the other steps find nothing pending.
    suspend fun drainProcessingEvents() = Unit
    suspend fun recoverPendingAlbumMoves() = Unit
    suspend fun refreshPendingOperations() = Unit
    suspend fun recoverPendingRestores() = Unit
    suspend fun recoverPendingOperations() = videoCompressor.recoverPending()
    suspend fun retryPendingDeleteAuthorization() = Unit

    /**
     * Returns the raw stored status string, or null when the URI has no record.
     */
    suspend fun getOrganizeStatus(uri: String): String? = organizeDao.get(uri)?.status

    /**
     * Undoes every URI that allForAchievements returns, under the organize mutex.
     */
    fun clearOrganizeRecords() {
        viewModelScope.launch {
            organizeWriteMutex.withLock { achievements.undo(organizeDao.allForAchievements().map { it.mediaUri }) }
        }
    }

    fun restoreFromRecycleBin(uris: List<String>) {
        viewModelScope.launch {
            organizeWriteMutex.withLock {
                AppLogger.event("RecycleBin", "restore", "success", details = mapOf("count" to uris.size))
                achievements.undo(uris)
            }
        }
    }

    /**
     * Only URIs present in the current media list are passed on; unknown URIs are ignored. This
     * suspends the caller until preparation finishes.
     */
    suspend fun preparePermanentDelete(uris: List<String>) {
        val requested = uris.toHashSet()
        achievements.prepareDeletion(media.value.filter { it.uri.toString() in requested })
    }

    /**
     * The matching items are captured from media before launching, so a rescan that finishes
     * meanwhile cannot drop them. Only the URIs that findMissingUris returns for the requested
     * set, computed on Dispatchers.IO, are reported as deleted.
     */
    fun finalizePermanentDelete(uris: List<String>) {
        val requested = uris.toSet()
        val items = media.value.filter { it.uri.toString() in requested }
        viewModelScope.launch {
            val confirmed = withContext(Dispatchers.IO) {
                findMissingUris(requested, this@MediaViewModel)
            }
            organizeWriteMutex.withLock {
                AppLogger.event(
                    "RecycleBin",
                    "permanent_delete",
                    "success",
                    details = mapOf("confirmed" to confirmed.size)
                )
                achievements.deleted(confirmed, items)
            }
        }
    }

    /**
     * The 600 ms debounce is passed to scan(), which forwards it to the scan run before the rescan
     * starts.
     */
    fun refreshAfterPermanentDelete() {
        scan(debounceMs = 600L, reason = "permanent_delete_completed")
    }

    /**
     * A positive delete count gives Deleted, and zero gives Failed. On API 29, a
     * RecoverableSecurityException gives NeedsConsent with the IntentSender for the system consent
     * dialog. Any other SecurityException or other exception gives Failed with its message, which
     * can be null.
     */
    suspend fun tryLegacyDelete(uri: String): LegacyDeleteResult = withContext(Dispatchers.IO) {
        try {
            val deleted = getApplication<Application>().contentResolver.delete(Uri.parse(uri), null, null)
            if (deleted > 0) LegacyDeleteResult.Deleted else LegacyDeleteResult.Failed("文件未删除")
        } catch (exception: SecurityException) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q &&
                exception is RecoverableSecurityException
            ) {
                LegacyDeleteResult.NeedsConsent(
                    exception.userAction.actionIntent.intentSender
                )
            } else {
                LegacyDeleteResult.Failed(exception.message)
            }
        } catch (exception: Exception) { LegacyDeleteResult.Failed(exception.message) }
    }

    /**
     * Timing limits on the elapsedRealtime clock: how long the app must be away before a folder
     * refresh, the minimum gap between folder refreshes, and the window in which repeat scan
     * requests are merged.
     */
    companion object {
        private const val FOLDER_REFRESH_MIN_AWAY_MS = 8_000L

        private const val FOLDER_REFRESH_MIN_INTERVAL_MS = 30_000L

        private const val STARTUP_SCAN_COALESCE_MS = 1_500L
    }
}
