/*
 * Opens the app's on-disk database through AppDatabase.getInstance and checks each group of DAOs
 * with small hand-built rows. The groups are organize records, favorites, tags and notes;
 * compression tasks and history; the similarity index, candidate queue, groups and features; and
 * achievements, sessions, analysis and missing references. reset() closes and clears the cached
 * instance around every test, so each test starts on a fresh connection. The last test writes a
 * version-1 schema by hand with SQLiteDatabase and lets getInstance migrate it, checking that old
 * rows survive and that newer tables exist.
 */
package com.jalnetra.photo.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The database as the app opens it (AppDatabase.getInstance, on disk), fresh and upgraded. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var db: AppDatabase

    @Before fun open() { reset(); db = AppDatabase.getInstance(context) }
    @After fun close() = reset()

    private fun reset() {
        // Closes the cached singleton and sets it to null, so the next getInstance opens a new
        // connection.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    @Test
    fun organizeFavoritesTagsAndNotesRoundTrip() = runBlocking {
        val organize = db.organizeDao()
        organize.upsert(OrganizeRecordEntity("a", "KEEP", 1, 10))
        organize.upsert(OrganizeRecordEntity("b", "DELETE", 2, 30))
        // The upsert replaces a's KEEP row, so DELETE totals 30 + 20 = 50 and no KEEP rows remain.
        organize.upsert(OrganizeRecordEntity("a", "DELETE", 3, 20))
        assertEquals(50L, organize.observeTotalSizeByStatus("DELETE").first())
        assertEquals(0, organize.countByStatus("KEEP"))

        val favorites = db.favoriteDao()
        // Adding x a second time still leaves a single x in the list below.
        favorites.add(FavoriteMediaEntity("x", 1)); favorites.add(FavoriteMediaEntity("y", 2)); favorites.add(FavoriteMediaEntity("x", 3))
        assertEquals(listOf("x", "y"), favorites.observeUris().first())
        favorites.remove("x")
        assertFalse(favorites.contains("x")); assertTrue(favorites.contains("y"))

        val tags = db.mediaTagDao()
        tags.replaceForUri("a", listOf(MediaTagEntity("a", "Cat", "cat", 1), MediaTagEntity("a", "Dog", "dog", 2)))
        // replaceForUri drops every earlier tag of a, so Cat is gone and only dog remains.
        tags.replaceForUri("a", listOf(MediaTagEntity("a", "Dog", "dog", 5)))
        assertEquals(listOf("dog"), tags.forUri("a").map { it.tagKey })

        db.mediaNoteDao().upsert(MediaNoteEntity("a", "note", 1))
        assertEquals("note", db.mediaNoteDao().observe("a").first()?.text)
    }

    @Test
    fun compressionTasksMoveThroughTheStatusesTheAppWrites() = runBlocking {
        val dao = db.compressionDao()
        // Every task starts QUEUED, and only the id and the timestamps vary.
        fun task(id: String, created: Long) = VideoCompressionTaskEntity(id, "content://v/$id", "$id.mp4", 100, 1, "BALANCED", 720, "QUEUED", 0, 50, createdAt = created, updatedAt = created)
        dao.upsertTask(task("t1", 1)); dao.upsertTask(task("t2", 2))
        // t1 has the earlier createdAt, so it is the next pending task.
        assertEquals("t1", dao.nextPendingTask()?.taskId)
        dao.updateTask("t1", "RUNNING", 10)
        // These update calls return the number of rows they changed, 1 or 0.
        assertEquals(1, dao.progressTask("t1", 40))
        assertEquals(1, dao.journalOutput("t1", "content://out/1", 40))
        // Completing with an output URI other than the journaled one changes nothing; the matching
        // URI then succeeds.
        assertEquals(0, dao.completeTask("t1", "content://out/other", 40))
        assertEquals(1, dao.completeTask("t1", "content://out/1", 40))
        assertEquals(1, dao.cancelTask("t2", 5))
        assertEquals("CANCELLED", dao.task("t2")?.status)
        dao.insert(CompressionHistoryEntity(mediaUri = "content://v/t2", originalSize = 100, compressedSize = 40, profile = "BALANCED", createdAt = 1, sourceAvailable = false))
        // After the history row for t2 is inserted, retrying the cancelled task is expected to
        // change no row.
        assertEquals(0, dao.retryTask("t2", 6))
        // A completed task stays COMPLETE even when its source is reported missing.
        dao.failTasksWithMissingSources(listOf("content://v/t1"), "gone", 7)
        assertEquals("COMPLETE", dao.task("t1")?.status)
        // COMPLETE and CANCELLED both count as finished, so no tasks remain.
        dao.removeFinishedTasks()
        assertEquals(0, dao.taskCount())
    }

    @Test
    fun similarityStateQueueGroupsAndFeatures() = runBlocking {
        val dao = db.similarityDao()
        dao.updateState(SimilarityIndexStateEntity(status = "RUNNING", processed = 1, total = 4, lastCompletedAt = 0))
        assertEquals("RUNNING", dao.currentState()?.status)

        val queue = db.similarityCandidateDao()
        // The queue is reset under key f1, and an append with any other key, such as stale below,
        // must fail.
        queue.reset("f1")
        queue.append("f1", 2, listOf(SimilarityCandidateEntity("a", "b"), SimilarityCandidateEntity("a", "c")))
        // The cursor holds the processed count that was passed to append.
        assertEquals(2, queue.cursor()?.processed)
        // Paging after the pair (a, b) returns only the following pair, whose right side is c.
        assertEquals(listOf("c"), queue.page("a", "b", 10).map { it.rightUri })
        assertTrue(runCatching { queue.append("stale", 3, emptyList()) }.isFailure)

        dao.replaceGroupsAtomically(
            listOf(SimilarityGroupEntity("g1", "a", 0.9, 10, 2, 5), SimilarityGroupEntity("g2", "c", 0.8, 5, 2, 6)),
            listOf(SimilarityGroupMember("g1", "a", 0, 10.0, true), SimilarityGroupMember("g1", "b", 1, 20.0, false), SimilarityGroupMember("g2", "c", 0, 1.0, true), SimilarityGroupMember("g2", "d", 1, 2.0, false)),
        )
        // Groups are expected in the order g2, g1, and members in the order a, b, c, d.
        assertEquals(listOf("g2", "g1"), dao.observeGroups().first().map { it.groupId })
        assertEquals(listOf("a", "b", "c", "d"), dao.observeMembers().first().map { it.mediaUri })
        assertEquals(setOf("g1", "g2"), dao.groupIdsCenteredOn(listOf("a", "d")).toSet())
        assertEquals(4, dao.observeReclaimableCount().first())

        dao.upsertFeatures(listOf(feature("p1", "READY"), feature("p2", "FAILED")))
        // Only the READY feature row is returned here, while featureSignatures lists rows of every
        // status.
        assertEquals(listOf("p1"), dao.readyFeatureRows(10, 10, 0).map { it.mediaUri })
        assertEquals(listOf("FAILED", "READY"), dao.featureSignatures().map { it.status }.sorted())
    }

    @Test
    fun achievementStateSessionsAnalysisAndMissingReferences() = runBlocking {
        val achievements = db.achievementDao()
        achievements.insertState(AchievementState(namespace = "n", startedAt = 7))
        assertEquals(7L, achievements.state()?.startedAt)
        // latestTime gives 0 for a key that has no events.
        assertEquals(0L, achievements.latestTime("k"))
        achievements.insert(AchievementEvent("e1", "k", "u", "OUTPUT", "", 5, 9, remoteId = "src"))
        // The event is found again through its remoteId.
        assertEquals("e1", achievements.output("src")?.eventId)

        val sessions = db.achievementSessionDao()
        sessions.insert(AchievementSessionEntity("s1", null, "SESSION", 1, 2, status = "PENDING", createdAt = 1, updatedAt = 1))
        sessions.insert(AchievementSessionEntity("s2", "other", "SESSION", 3, 4, status = "PENDING", createdAt = 2, updatedAt = 2))
        // With no owner only the unowned s1 is visible; for other, its own s2 comes before s1.
        assertEquals(listOf("s1"), sessions.visible(null).map { it.sessionId })
        assertEquals(listOf("s2", "s1"), sessions.visible("other").map { it.sessionId })
        sessions.markSynced("me", listOf("s1"), 9)
        // Once s1 is marked synced for me, no session is pending for me.
        assertEquals(0, sessions.pendingCount("me"))

        val analysis = db.mediaAnalysisDao()
        analysis.saveQuality(PhotoQualityEntity("q", "sig", 1, "BLUR", "r", "KEEP", 1))
        analysis.saveAnalysisBatch(listOf(PhotoQualityEntity("q", "sig", 2, "BLUR", "r", "PENDING", 2)), listOf(MotionCacheEntity("q", "sig", null, 2)))
        // The batch with a PENDING decision leaves the earlier KEEP decision in place, while its
        // motion row is stored with a null motion.
        assertEquals("KEEP", analysis.quality("q")?.decision)
        assertNull(analysis.motion("q")?.motion)

        val missing = db.missingMediaReferenceDao()
        missing.upsert(listOf(MissingMediaReferenceEntity("m", 1, 1, 1)))
        missing.deleteByUris(listOf("m"))
        assertTrue(missing.all().isEmpty())
    }

    @Test
    fun versionOneDatabaseUpgradesThroughEveryMigration() = runBlocking {
        // Closes the instance that @Before opened, so the file can be deleted and rebuilt with the
        // old schema.
        reset()
        val file = context.getDatabasePath("jalnetra_photo.db")
        context.deleteDatabase(file.name)
        file.parentFile?.mkdirs()
        // Hand-written version-1 tables, with one row in organize_record and one in
        // compression_history.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE organize_record (mediaUri TEXT NOT NULL, status TEXT NOT NULL, organizedAt INTEGER NOT NULL, mediaSize INTEGER NOT NULL, PRIMARY KEY(mediaUri))")
            old.execSQL("CREATE TABLE compression_history (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, mediaUri TEXT NOT NULL, originalSize INTEGER NOT NULL, compressedSize INTEGER NOT NULL, profile TEXT NOT NULL, createdAt INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE phash_cache (mediaUri TEXT NOT NULL PRIMARY KEY, hash INTEGER NOT NULL)")
            old.execSQL("INSERT INTO organize_record VALUES ('kept', 'KEEP', 1, 10)")
            old.execSQL("INSERT INTO compression_history (mediaUri, originalSize, compressedSize, profile, createdAt) VALUES ('v', 100, 40, 'LIGHT', 1)")
            // With version set to 1, getInstance must run every migration from version 1 up.
            old.version = 1
        }
        db = AppDatabase.getInstance(context)
        assertEquals("KEEP", db.organizeDao().get("kept")?.status)
        val history = db.compressionDao().historyForSource("v").single()
        // The migrated history row gets sourceAvailable true and an empty taskId.
        assertTrue(history.sourceAvailable); assertEquals("", history.taskId)
        // The note table is absent from the version-1 schema, so writing to it and reading it back
        // shows a migration created it.
        db.mediaNoteDao().upsert(MediaNoteEntity("kept", "n", 1))
        assertEquals(listOf("kept"), db.mediaNoteDao().allUris())
        // 16 is the schema version the migrations end on.
        assertEquals(16, db.openHelper.readableDatabase.version)
    }

    /**
     * Fills every other column with fixed values, so only the URI and the status vary.
     */
    private fun feature(uri: String, status: String) = SimilarityFeatureEntity(uri, 1, 1, 10, "", 0, 0, "", 0.0, 0.0, 0.0, 1, 1, 1, false, status)

    /**
     * Named in capitals to read like the entity constructor, which needs the lint suppression; the
     * last column is left empty.
     */
    @Suppress("FunctionName")
    private fun SimilarityGroupMember(group: String, uri: String, rank: Int, score: Double, keep: Boolean) =
        SimilarityGroupMemberEntity(group, uri, rank, score, keep, "")
}
