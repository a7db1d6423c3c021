/*
 * Declares the app's Room database: its entity list, its schema version, one abstract accessor per
 * DAO, and a process-wide singleton built on first request. Callers reach the database only
 * through getInstance, which builds it once under a lock and returns that same object to every
 * later caller. Each Migration object runs raw SQL that moves an older file's tables one step
 * forward, and Room chains these steps from the stored version up to the current one. Most steps
 * add tables or columns and keep existing rows, but the 1 to 2 step drops phash_cache along with
 * its rows.
 */
package com.jalnetra.photo.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * After a migration runs, Room checks each table it knows against these entity classes. The SQL in
 * every migration must therefore produce the same column names, types, nullability, primary keys
 * and named indices as the matching entity. With exportSchema false, no schema file is written, so
 * that SQL is the only record of each older shape.
 */
@Database(
    entities = [
        OrganizeRecordEntity::class,
        CompressionHistoryEntity::class,
        VideoCompressionTaskEntity::class,
        FavoriteMediaEntity::class,
        MediaTagEntity::class,
        MediaNoteEntity::class,
        SimilarityFeatureEntity::class,
        SimilarityPairEntity::class,
        SimilarityRejectionEntity::class,
        SimilarityCandidateEntity::class,
        SimilarityCandidateCursor::class,
        SimilarityGroupEntity::class,
        SimilarityGroupMemberEntity::class,
        SimilarityExclusionEntity::class,
        SimilarityIndexStateEntity::class,
        MissingMediaReferenceEntity::class,
        MotionCacheEntity::class,
        ScreenshotTextEntity::class,
        PhotoQualityEntity::class,
        AchievementEvent::class,
        AchievementMedia::class,
        AchievementState::class,
        AchievementSessionEntity::class,
        AchievementSessionMediaEntity::class,
        AchievementUnlockEntity::class
    ],
    version = 16,
    exportSchema = false
)
/**
 * Room generates the concrete subclass at build time, and each abstract accessor below returns a
 * DAO bound to this database.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun similarityCandidateDao(): SimilarityCandidateDao
    abstract fun compressionDao(): CompressionDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun mediaTagDao(): MediaTagDao
    abstract fun mediaNoteDao(): MediaNoteDao
    abstract fun mediaAnalysisDao(): MediaAnalysisDao
    abstract fun achievementDao(): AchievementDao
    abstract fun achievementSessionDao(): AchievementSessionDao
    abstract fun missingMediaReferenceDao(): MissingMediaReferenceDao
    abstract fun similarityDao(): SimilarityDao
    abstract fun organizeDao(): OrganizeDao

    /**
     * The migrations and the singleton live in the companion, so all callers share one set of
     * migration objects and a single INSTANCE field.
     */
    companion object {
        /**
         * Replaces phash_cache with the similarity tables. The cached hashes are dropped rather
         * than converted, so features must be computed again after the upgrade.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS phash_cache")
                // Booleans such as isFavorite are stored as INTEGER 0 or 1. error is the only
                // column without NOT NULL, which matches how Room maps a nullable String.
                db.execSQL("CREATE TABLE IF NOT EXISTS similarity_feature (mediaUri TEXT NOT NULL, mediaSize INTEGER NOT NULL, dateModified INTEGER NOT NULL, algorithmVersion INTEGER NOT NULL, sha256 TEXT NOT NULL, pHash INTEGER NOT NULL, dHash INTEGER NOT NULL, colorHistogram TEXT NOT NULL, sharpness REAL NOT NULL, exposure REAL NOT NULL, qualityScore REAL NOT NULL, width INTEGER NOT NULL, height INTEGER NOT NULL, dateTaken INTEGER NOT NULL, isFavorite INTEGER NOT NULL, status TEXT NOT NULL, error TEXT, PRIMARY KEY(mediaUri))")
                // The key is the ordered (leftUri, rightUri) pair, so (a, b) and (b, a) are
                // separate rows unless callers order the URIs themselves.
                db.execSQL("CREATE TABLE IF NOT EXISTS similarity_pair (leftUri TEXT NOT NULL, rightUri TEXT NOT NULL, confidence REAL NOT NULL, pHashDistance INTEGER NOT NULL, colorCorrelation REAL NOT NULL, orbMatches INTEGER NOT NULL, inlierRatio REAL NOT NULL, overlapRatio REAL NOT NULL, ssim REAL NOT NULL, exactDuplicate INTEGER NOT NULL, verifiedAt INTEGER NOT NULL, PRIMARY KEY(leftUri, rightUri))")
                db.execSQL("CREATE TABLE IF NOT EXISTS similarity_group (groupId TEXT NOT NULL, centerUri TEXT NOT NULL, confidence REAL NOT NULL, reclaimableBytes INTEGER NOT NULL, memberCount INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(groupId))")
                db.execSQL("CREATE TABLE IF NOT EXISTS similarity_group_member (groupId TEXT NOT NULL, mediaUri TEXT NOT NULL, rank INTEGER NOT NULL, qualityScore REAL NOT NULL, recommendedKeep INTEGER NOT NULL, recommendationReason TEXT NOT NULL, PRIMARY KEY(groupId, mediaUri))")
                db.execSQL("CREATE TABLE IF NOT EXISTS similarity_exclusion (leftUri TEXT NOT NULL, rightUri TEXT NOT NULL, createdAt INTEGER NOT NULL, PRIMARY KEY(leftUri, rightUri))")
                // Progress lives in processed and total columns keyed by an integer id, so one row
                // per id carries the index run's status and message.
                db.execSQL("CREATE TABLE IF NOT EXISTS similarity_index_state (id INTEGER NOT NULL, status TEXT NOT NULL, processed INTEGER NOT NULL, total INTEGER NOT NULL, lastCompletedAt INTEGER NOT NULL, message TEXT NOT NULL, PRIMARY KEY(id))")
            }
        }
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite adds a NOT NULL column only when it has a non-null DEFAULT. Existing
                // history rows therefore get empty strings for taskId and outputUri, and 1 for
                // sourceAvailable.
                db.execSQL("ALTER TABLE compression_history ADD COLUMN taskId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE compression_history ADD COLUMN outputUri TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE compression_history ADD COLUMN sourceAvailable INTEGER NOT NULL DEFAULT 1")
                // Unlike similarity_feature, this table declares error as NOT NULL, so its entity
                // must use a non-null String.
                db.execSQL("CREATE TABLE IF NOT EXISTS video_compression_task (taskId TEXT NOT NULL, sourceUri TEXT NOT NULL, sourceName TEXT NOT NULL, sourceSize INTEGER NOT NULL, sourceDateModified INTEGER NOT NULL, profile TEXT NOT NULL, targetHeight INTEGER NOT NULL, status TEXT NOT NULL, progress INTEGER NOT NULL, estimatedOutputSize INTEGER NOT NULL, actualOutputSize INTEGER NOT NULL, outputUri TEXT NOT NULL, error TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(taskId))")
            }
        }
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Keyed by mediaUri alone, so favoriting the same URI twice can't create a second
                // row.
                db.execSQL("CREATE TABLE IF NOT EXISTS favorite_media (mediaUri TEXT NOT NULL, createdAt INTEGER NOT NULL, PRIMARY KEY(mediaUri))")
            }
        }
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The primary key uses tagKey rather than tag, so two tags with the same tagKey
                // cannot both be attached to one media item.
                db.execSQL("CREATE TABLE IF NOT EXISTS media_tag (mediaUri TEXT NOT NULL, tag TEXT NOT NULL, tagKey TEXT NOT NULL, createdAt INTEGER NOT NULL, PRIMARY KEY(mediaUri, tagKey))")
                // IF EXISTS turns the drop into a no-op when the index was never created, so this
                // step runs on any version-4 file.
                db.execSQL("DROP INDEX IF EXISTS index_media_tag_tagKey")
            }
        }
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Removes the tag-key index that version 5 databases may still carry.
                db.execSQL("DROP INDEX IF EXISTS index_media_tag_tagKey")
            }
        }
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // One row per URI. missingScanCount and missingSince sit beside lastCheckedAt, so
                // a URI's absence can be tracked across several scans.
                db.execSQL("CREATE TABLE IF NOT EXISTS missing_media_reference (mediaUri TEXT NOT NULL, missingSince INTEGER NOT NULL, missingScanCount INTEGER NOT NULL, lastCheckedAt INTEGER NOT NULL, PRIMARY KEY(mediaUri))")
            }
        }
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Unlike similarity_exclusion, this table stores no timestamp; a row holds only
                // the ordered URI pair.
                db.execSQL("CREATE TABLE IF NOT EXISTS similarity_rejection (leftUri TEXT NOT NULL, rightUri TEXT NOT NULL, PRIMARY KEY(leftUri, rightUri))")
            }
        }
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // motion is the only nullable column, so a row can record signature and checkedAt
                // while holding no motion value.
                db.execSQL("CREATE TABLE IF NOT EXISTS media_motion_cache (mediaUri TEXT NOT NULL, signature TEXT NOT NULL, motion INTEGER, checkedAt INTEGER NOT NULL, PRIMARY KEY(mediaUri))")
            }
        }
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS screenshot_text (mediaUri TEXT NOT NULL, signature TEXT NOT NULL, modelVersion INTEGER NOT NULL, text TEXT NOT NULL, blocks TEXT NOT NULL, status TEXT NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(mediaUri))")
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS photo_quality (mediaUri TEXT NOT NULL, signature TEXT NOT NULL, version INTEGER NOT NULL, category TEXT NOT NULL, reason TEXT NOT NULL, decision TEXT NOT NULL, checkedAt INTEGER NOT NULL, PRIMARY KEY(mediaUri))")
            }
        }
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The next three index names follow Room's index_<table>_<columns> form, because
                // Room's post-migration check compares indices by name.
                db.execSQL("CREATE TABLE IF NOT EXISTS achievement_event (eventId TEXT NOT NULL, mediaKey TEXT NOT NULL, mediaUri TEXT NOT NULL, kind TEXT NOT NULL, status TEXT NOT NULL, bytes INTEGER NOT NULL, createdAt INTEGER NOT NULL, chainId TEXT NOT NULL, PRIMARY KEY(eventId))")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_achievement_event_mediaKey_createdAt ON achievement_event(mediaKey, createdAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_achievement_event_kind_mediaUri ON achievement_event(kind, mediaUri)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_achievement_event_createdAt ON achievement_event(createdAt)")
                db.execSQL("CREATE TABLE IF NOT EXISTS achievement_media (mediaUri TEXT NOT NULL, mediaKey TEXT NOT NULL, signature TEXT NOT NULL, bytes INTEGER NOT NULL, PRIMARY KEY(mediaUri))")
                // This matches the AchievementState entity: a non-null integer id as the primary
                // key, plus non-null namespace and startedAt.
                db.execSQL("CREATE TABLE IF NOT EXISTS achievement_state (id INTEGER NOT NULL, namespace TEXT NOT NULL, startedAt INTEGER NOT NULL, PRIMARY KEY(id))")
            }
        }
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing quality rows get a confidence of 0 until they are checked again and
                // rewritten.
                db.execSQL("ALTER TABLE photo_quality ADD COLUMN confidence REAL NOT NULL DEFAULT 0")
            }
        }
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ownerUserId and endedAt are nullable here, so a session can exist with no owner
                // and no end time. The owner and endedAt indices cover lookups on those columns.
                db.execSQL("CREATE TABLE IF NOT EXISTS achievement_sessions (sessionId TEXT NOT NULL, ownerUserId TEXT, kind TEXT NOT NULL, startedAt INTEGER NOT NULL, endedAt INTEGER, organizedCount INTEGER NOT NULL, archivedCount INTEGER NOT NULL, deletedCount INTEGER NOT NULL, compressedCount INTEGER NOT NULL, releasedBytes INTEGER NOT NULL, status TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(sessionId))")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_achievement_sessions_status ON achievement_sessions(status)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_achievement_sessions_ownerUserId ON achievement_sessions(ownerUserId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_achievement_sessions_endedAt ON achievement_sessions(endedAt)")
                db.execSQL("CREATE TABLE IF NOT EXISTS achievement_session_media (sessionId TEXT NOT NULL, mediaUri TEXT NOT NULL, organized INTEGER NOT NULL, archived INTEGER NOT NULL, PRIMARY KEY(sessionId, mediaUri))")
                // This matches AchievementUnlockEntity. Unlike sessions, ownerUserId is NOT NULL
                // here, and the composite key allows one unlock per owner and code.
                db.execSQL("CREATE TABLE IF NOT EXISTS achievement_unlocks (ownerUserId TEXT NOT NULL, code TEXT NOT NULL, unlockedAt INTEGER NOT NULL, PRIMARY KEY(ownerUserId, code))")
            }
        }

        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Any Context works, because only its applicationContext reaches Room.
         */
        fun getInstance(context: Context): AppDatabase {
            // The first check skips the lock once the database exists. The check inside the lock
            // is needed because another thread may have built the instance while this one waited;
            // without it, two database objects could open the same file.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // Migrations may be listed in any order, because Room chains them by their
                    // start and end versions. Upgrading from a version that has no path to 16
                    // throws at open. The applicationContext keeps the singleton from holding on
                    // to an Activity or Service.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "jalnetra_photo.db"
                    )
                        .addMigrations(
                            MIGRATION_1_2,
                            MIGRATION_2_3,
                            MIGRATION_3_4,
                            MIGRATION_4_5,
                            MIGRATION_5_6,
                            MIGRATION_6_7,
                            MIGRATION_7_8,
                            MIGRATION_8_9,
                            MIGRATION_9_10,
                            MIGRATION_10_11,
                            MIGRATION_11_12,
                            MIGRATION_12_13,
                            SimilarityCandidateMigration.migration,
                            MIGRATION_14_15,
                            MediaNoteMigration.migration
                        )
                        .build()
                    // INSTANCE is set before the lock is released, so a thread waiting on the lock
                    // sees the finished instance and doesn't build a second one. Room opens the
                    // file lazily, so the migrations run on the first database access, not inside
                    // build().
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
