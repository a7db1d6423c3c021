/*
 * Defines an SQLite schema of 25 tables through the Room library, checks that schema and hands out
 * data-access objects for it. `createOpenHelper` wires one delegate into RoomOpenHelper: it
 * creates or drops every table, runs the listener callbacks on create, open and destructive
 * migration, and compares each live table against the expected layout. The table list appears in
 * five places that must agree: the CREATE statements, the DROP statements, the validation blocks,
 * the invalidation tracker list and `clearAllTables`. The eleven DAO getters each build their
 * implementation lazily, once per database instance, with double-checked locking on the volatile
 * fields.
 */
package com.jalnetra.photo.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cache for the OrganizeDao implementation. It is null until the first `organizeDao()` call and
  // then holds that single instance for the life of this database. It is volatile so that a thread
  // reading it outside the lock sees a fully constructed object, not a half-published reference.
  private volatile OrganizeDao _organizeDao;

  // Lazily filled by `compressionDao()` under the same double-checked pattern; volatile for the
  // same visibility reason as `_organizeDao`.
  private volatile CompressionDao _compressionDao;

  // Holds the single FavoriteDao_Impl once `favoriteDao()` has created it; null before that first
  // call.
  private volatile FavoriteDao _favoriteDao;

  // Holds the single MediaTagDao_Impl once `mediaTagDao()` has run; volatile so the unsynchronized
  // null check in that getter is sound.
  private volatile MediaTagDao _mediaTagDao;

  // Holds the single MediaNoteDao_Impl after the first `mediaNoteDao()` call; never reset by any
  // code shown here.
  private volatile MediaNoteDao _mediaNoteDao;

  // Holds the single SimilarityDao_Impl after the first `similarityDao()` call.
  private volatile SimilarityDao _similarityDao;

  // Holds the single SimilarityCandidateDao_Impl after the first `similarityCandidateDao()` call.
  private volatile SimilarityCandidateDao _similarityCandidateDao;

  // Holds the single MissingMediaReferenceDao_Impl after the first `missingMediaReferenceDao()`
  // call.
  private volatile MissingMediaReferenceDao _missingMediaReferenceDao;

  // Holds the single MediaAnalysisDao_Impl after the first `mediaAnalysisDao()` call.
  private volatile MediaAnalysisDao _mediaAnalysisDao;

  // Holds the single AchievementDao_Impl after the first `achievementDao()` call.
  private volatile AchievementDao _achievementDao;

  // Holds the single AchievementSessionDao_Impl after the first `achievementSessionDao()` call;
  // like the other ten fields, it is read without a lock and written only inside
  // `synchronized(this)`.
  private volatile AchievementSessionDao _achievementSessionDao;

  // Builds the SupportSQLiteOpenHelper that Room opens the file with. The lifecycle logic lives in
  // the anonymous RoomOpenHelper.Delegate, and the configured factory only supplies the SQLite
  // helper that calls into it. The database must be reopened through this helper for any schema
  // change here to take effect.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The argument 16 is the schema version RoomOpenHelper reports to SQLite. Raising it while
    // opening an older file triggers the upgrade path (migrations, then `onValidateSchema`);
    // lowering it triggers the downgrade path. The two hash strings passed at the end of this
    // constructor are what RoomOpenHelper compares against room_master_table on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(16) {
      // Called by RoomOpenHelper on a brand-new file, and again after `dropAllTables` when a
      // destructive migration is chosen. Because every statement uses IF NOT EXISTS, running it
      // against a partly populated file skips existing tables instead of failing. It does not
      // alter them, so a stale table survives and is caught later by `onValidateSchema`.
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // `mediaUri` is the sole primary key, so each URI has at most one organize record. An
        // insert with conflict strategy REPLACE overwrites the earlier status and timestamp rather
        // than adding a second row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `organize_record` (`mediaUri` TEXT NOT NULL, `status` TEXT NOT NULL, `organizedAt` INTEGER NOT NULL, `mediaSize` INTEGER NOT NULL, PRIMARY KEY(`mediaUri`))");
        // The only table with AUTOINCREMENT. SQLite then never reuses an `id`, even after the
        // highest row is deleted: if ids 1–5 exist and 5 is deleted, the next insert gets 6, not
        // 5. Several history rows may share one `mediaUri`, because that column is not a key here.
        db.execSQL("CREATE TABLE IF NOT EXISTS `compression_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaUri` TEXT NOT NULL, `originalSize` INTEGER NOT NULL, `compressedSize` INTEGER NOT NULL, `profile` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `taskId` TEXT NOT NULL, `outputUri` TEXT NOT NULL, `sourceAvailable` INTEGER NOT NULL)");
        // Keyed by the text `taskId`, not by a number. `error` and `outputUri` are NOT NULL, so a
        // task with no error or no output yet must store some non-null text rather than NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `video_compression_task` (`taskId` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, `sourceName` TEXT NOT NULL, `sourceSize` INTEGER NOT NULL, `sourceDateModified` INTEGER NOT NULL, `profile` TEXT NOT NULL, `targetHeight` INTEGER NOT NULL, `status` TEXT NOT NULL, `progress` INTEGER NOT NULL, `estimatedOutputSize` INTEGER NOT NULL, `actualOutputSize` INTEGER NOT NULL, `outputUri` TEXT NOT NULL, `error` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`taskId`))");
        // One row per `mediaUri`. The favorite flag is expressed by the row existing at all, and
        // `createdAt` is the only other data.
        db.execSQL("CREATE TABLE IF NOT EXISTS `favorite_media` (`mediaUri` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`mediaUri`))");
        // The composite key (`mediaUri`, `tagKey`) lets one media item carry many tags while
        // blocking a repeat of the same `tagKey`. For example, (u1, "beach") and (u1, "sunset")
        // coexist, but a second (u1, "beach") conflicts. `tag` is outside the key, so two rows may
        // hold the same `tag` text if their `tagKey` values differ.
        db.execSQL("CREATE TABLE IF NOT EXISTS `media_tag` (`mediaUri` TEXT NOT NULL, `tag` TEXT NOT NULL, `tagKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`mediaUri`, `tagKey`))");
        // At most one note per `mediaUri`; `text` is NOT NULL, so an empty note is still stored as
        // text.
        db.execSQL("CREATE TABLE IF NOT EXISTS `media_note` (`mediaUri` TEXT NOT NULL, `text` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaUri`))");
        // Seventeen columns keyed by `mediaUri`. `error` is the only nullable one, so rows without
        // an error may hold NULL there while every other column must be filled. `pHash` and
        // `dHash` are INTEGER columns; SQLite stores them as up to 64-bit signed values, so a Java
        // long round-trips, including negative values.
        db.execSQL("CREATE TABLE IF NOT EXISTS `similarity_feature` (`mediaUri` TEXT NOT NULL, `mediaSize` INTEGER NOT NULL, `dateModified` INTEGER NOT NULL, `algorithmVersion` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `pHash` INTEGER NOT NULL, `dHash` INTEGER NOT NULL, `colorHistogram` TEXT NOT NULL, `sharpness` REAL NOT NULL, `exposure` REAL NOT NULL, `qualityScore` REAL NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `dateTaken` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `status` TEXT NOT NULL, `error` TEXT, PRIMARY KEY(`mediaUri`))");
        // The key is the ordered pair (`leftUri`, `rightUri`), so (a, b) and (b, a) are distinct
        // keys and the table itself does nothing to stop both from being stored. `exactDuplicate`
        // is an INTEGER column holding a boolean as 0 or 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS `similarity_pair` (`leftUri` TEXT NOT NULL, `rightUri` TEXT NOT NULL, `confidence` REAL NOT NULL, `pHashDistance` INTEGER NOT NULL, `colorCorrelation` REAL NOT NULL, `orbMatches` INTEGER NOT NULL, `inlierRatio` REAL NOT NULL, `overlapRatio` REAL NOT NULL, `ssim` REAL NOT NULL, `exactDuplicate` INTEGER NOT NULL, `verifiedAt` INTEGER NOT NULL, PRIMARY KEY(`leftUri`, `rightUri`))");
        // Only the ordered URI pair is stored, with no timestamp. A row's presence is its whole
        // content, and a repeat insert of the same pair collides on the primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `similarity_rejection` (`leftUri` TEXT NOT NULL, `rightUri` TEXT NOT NULL, PRIMARY KEY(`leftUri`, `rightUri`))");
        // The queue is keyed by the ordered URI pair, and `state` is a free INTEGER, so the
        // allowed state values are defined outside this schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `similarity_candidate_queue` (`leftUri` TEXT NOT NULL, `rightUri` TEXT NOT NULL, `state` INTEGER NOT NULL, PRIMARY KEY(`leftUri`, `rightUri`))");
        // The index leads with `state`, so a lookup such as WHERE state = 0 ORDER BY leftUri,
        // rightUri can be answered from the index without a sort. A query that filters only on
        // `leftUri` cannot use it as a leading key.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_similarity_candidate_queue_state_leftUri_rightUri` ON `similarity_candidate_queue` (`state`, `leftUri`, `rightUri`)");
        // Keyed by an integer `id` that is not AUTOINCREMENT. The caller chooses the id, which
        // allows a single fixed-id row to be rewritten in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `similarity_candidate_cursor` (`id` INTEGER NOT NULL, `fingerprint` TEXT NOT NULL, `processed` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // `groupId` is caller-supplied text. `memberCount` and `reclaimableBytes` are stored
        // values, not computed from `similarity_group_member`, so nothing in the schema keeps them
        // equal to the actual member rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `similarity_group` (`groupId` TEXT NOT NULL, `centerUri` TEXT NOT NULL, `confidence` REAL NOT NULL, `reclaimableBytes` INTEGER NOT NULL, `memberCount` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`))");
        // There are no foreign keys, so a member row can outlive its `similarity_group` row.
        // Deleting a group does not cascade here. The (`groupId`, `mediaUri`) key lets the same
        // media appear in several groups but only once in each.
        db.execSQL("CREATE TABLE IF NOT EXISTS `similarity_group_member` (`groupId` TEXT NOT NULL, `mediaUri` TEXT NOT NULL, `rank` INTEGER NOT NULL, `qualityScore` REAL NOT NULL, `recommendedKeep` INTEGER NOT NULL, `recommendationReason` TEXT NOT NULL, PRIMARY KEY(`groupId`, `mediaUri`))");
        // The same ordered-pair key as `similarity_rejection`, plus `createdAt`. Both tables
        // accept (a, b) and (b, a) as separate rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `similarity_exclusion` (`leftUri` TEXT NOT NULL, `rightUri` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`leftUri`, `rightUri`))");
        // An integer-keyed state row that holds progress as `processed` and `total`. Nothing here
        // enforces processed ≤ total or a nonzero total, so a reader computing a ratio must guard
        // against `total` = 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `similarity_index_state` (`id` INTEGER NOT NULL, `status` TEXT NOT NULL, `processed` INTEGER NOT NULL, `total` INTEGER NOT NULL, `lastCompletedAt` INTEGER NOT NULL, `message` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // One row per `mediaUri`. `missingScanCount` is a plain counter column, and any increment
        // happens in caller SQL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `missing_media_reference` (`mediaUri` TEXT NOT NULL, `missingSince` INTEGER NOT NULL, `missingScanCount` INTEGER NOT NULL, `lastCheckedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaUri`))");
        // `motion` is the only nullable column, giving three stored states: NULL, 0 and nonzero. A
        // reader mapping it to a Java Boolean must accept null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `media_motion_cache` (`mediaUri` TEXT NOT NULL, `signature` TEXT NOT NULL, `motion` INTEGER, `checkedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaUri`))");
        // Keyed by `mediaUri`. `signature` and `modelVersion` are stored beside the result, so a
        // stored row can be compared with current values before it is reused.
        db.execSQL("CREATE TABLE IF NOT EXISTS `screenshot_text` (`mediaUri` TEXT NOT NULL, `signature` TEXT NOT NULL, `modelVersion` INTEGER NOT NULL, `text` TEXT NOT NULL, `blocks` TEXT NOT NULL, `status` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaUri`))");
        // Another single-row-per-`mediaUri` cache carrying `signature` and `version`. `confidence`
        // is REAL and NOT NULL, so even an undecided row must supply a number.
        db.execSQL("CREATE TABLE IF NOT EXISTS `photo_quality` (`mediaUri` TEXT NOT NULL, `signature` TEXT NOT NULL, `version` INTEGER NOT NULL, `category` TEXT NOT NULL, `reason` TEXT NOT NULL, `decision` TEXT NOT NULL, `checkedAt` INTEGER NOT NULL, `confidence` REAL NOT NULL, PRIMARY KEY(`mediaUri`))");
        // Keyed by the text `eventId`. Several events may share a `mediaKey` or `mediaUri`, and
        // the three indexes below serve lookups on those columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `achievement_event` (`eventId` TEXT NOT NULL, `mediaKey` TEXT NOT NULL, `mediaUri` TEXT NOT NULL, `kind` TEXT NOT NULL, `status` TEXT NOT NULL, `bytes` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `chainId` TEXT NOT NULL, PRIMARY KEY(`eventId`))");
        // Composite index on (`mediaKey`, `createdAt`): rows for one key can be read in time order
        // without a separate sort.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_achievement_event_mediaKey_createdAt` ON `achievement_event` (`mediaKey`, `createdAt`)");
        // Composite index on (`kind`, `mediaUri`), which supports equality on `kind` alone or on
        // both columns, but not on `mediaUri` alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_achievement_event_kind_mediaUri` ON `achievement_event` (`kind`, `mediaUri`)");
        // Single-column index that supports range scans and ordering by `createdAt` across all
        // kinds and keys.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_achievement_event_createdAt` ON `achievement_event` (`createdAt`)");
        // One row per `mediaUri`, while `mediaKey` is unindexed and not unique. Two URIs may map
        // to the same key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `achievement_media` (`mediaUri` TEXT NOT NULL, `mediaKey` TEXT NOT NULL, `signature` TEXT NOT NULL, `bytes` INTEGER NOT NULL, PRIMARY KEY(`mediaUri`))");
        // Integer-keyed state row holding a `namespace` text and `startedAt`. The id is supplied
        // by the caller, with no AUTOINCREMENT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `achievement_state` (`id` INTEGER NOT NULL, `namespace` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // `ownerUserId` and `endedAt` are the nullable columns. A NULL `endedAt` is how a row can
        // exist without an end time, and a NULL `ownerUserId` lets a session exist with no owner.
        // The five count columns are NOT NULL, so a new session must start them at explicit values
        // such as 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `achievement_sessions` (`sessionId` TEXT NOT NULL, `ownerUserId` TEXT, `kind` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `organizedCount` INTEGER NOT NULL, `archivedCount` INTEGER NOT NULL, `deletedCount` INTEGER NOT NULL, `compressedCount` INTEGER NOT NULL, `releasedBytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`sessionId`))");
        // Index on `status` alone, for filtering sessions by status.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_achievement_sessions_status` ON `achievement_sessions` (`status`)");
        // Index on the nullable `ownerUserId`. SQLite indexes NULL values too, so WHERE
        // ownerUserId IS NULL can still use it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_achievement_sessions_ownerUserId` ON `achievement_sessions` (`ownerUserId`)");
        // Index on the nullable `endedAt`, which serves both IS NULL tests and range or order
        // queries on the end time.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_achievement_sessions_endedAt` ON `achievement_sessions` (`endedAt`)");
        // The (`sessionId`, `mediaUri`) key records each media item at most once per session.
        // There is no foreign key to `achievement_sessions`, so orphan rows are possible if a
        // session row is deleted alone.
        db.execSQL("CREATE TABLE IF NOT EXISTS `achievement_session_media` (`sessionId` TEXT NOT NULL, `mediaUri` TEXT NOT NULL, `organized` INTEGER NOT NULL, `archived` INTEGER NOT NULL, PRIMARY KEY(`sessionId`, `mediaUri`))");
        // The (`ownerUserId`, `code`) key allows each code to be unlocked once per owner. Here
        // `ownerUserId` is NOT NULL, unlike the same-named column in `achievement_sessions`.
        db.execSQL("CREATE TABLE IF NOT EXISTS `achievement_unlocks` (`ownerUserId` TEXT NOT NULL, `code` TEXT NOT NULL, `unlockedAt` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `code`))");
        // Room's bookkeeping table. It is created last so that the identity row below is written
        // only after every entity table exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row at id 42, and the stored hash is the same string
        // given to RoomOpenHelper further down. On later opens, RoomOpenHelper compares the two,
        // and a mismatch stops the open with an error instead of running against a changed schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'be0168e36c13c716938869dd51e68b00')");
      }

      // Used by RoomOpenHelper when a destructive migration is chosen; `createAllTables` then
      // rebuilds the schema, and all data is lost. `room_master_table` is not dropped here,
      // because the later `createAllTables` overwrites its single row.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // IF EXISTS makes each drop a no-op for a table that was never created, so this list can
        // run against a file from any earlier version. The order does not matter because none of
        // these tables declares a foreign key.
        db.execSQL("DROP TABLE IF EXISTS `organize_record`");
        db.execSQL("DROP TABLE IF EXISTS `compression_history`");
        db.execSQL("DROP TABLE IF EXISTS `video_compression_task`");
        db.execSQL("DROP TABLE IF EXISTS `favorite_media`");
        db.execSQL("DROP TABLE IF EXISTS `media_tag`");
        db.execSQL("DROP TABLE IF EXISTS `media_note`");
        db.execSQL("DROP TABLE IF EXISTS `similarity_feature`");
        db.execSQL("DROP TABLE IF EXISTS `similarity_pair`");
        db.execSQL("DROP TABLE IF EXISTS `similarity_rejection`");
        db.execSQL("DROP TABLE IF EXISTS `similarity_candidate_queue`");
        db.execSQL("DROP TABLE IF EXISTS `similarity_candidate_cursor`");
        db.execSQL("DROP TABLE IF EXISTS `similarity_group`");
        db.execSQL("DROP TABLE IF EXISTS `similarity_group_member`");
        db.execSQL("DROP TABLE IF EXISTS `similarity_exclusion`");
        db.execSQL("DROP TABLE IF EXISTS `similarity_index_state`");
        db.execSQL("DROP TABLE IF EXISTS `missing_media_reference`");
        db.execSQL("DROP TABLE IF EXISTS `media_motion_cache`");
        db.execSQL("DROP TABLE IF EXISTS `screenshot_text`");
        db.execSQL("DROP TABLE IF EXISTS `photo_quality`");
        db.execSQL("DROP TABLE IF EXISTS `achievement_event`");
        db.execSQL("DROP TABLE IF EXISTS `achievement_media`");
        db.execSQL("DROP TABLE IF EXISTS `achievement_state`");
        db.execSQL("DROP TABLE IF EXISTS `achievement_sessions`");
        db.execSQL("DROP TABLE IF EXISTS `achievement_session_media`");
        db.execSQL("DROP TABLE IF EXISTS `achievement_unlocks`");
        // The callback list is copied to a local before the null check, so the check and the loop
        // see the same reference. Listeners run only after every table is dropped, so they observe
        // an empty schema.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs on first creation, after `createAllTables`. It only forwards to the registered
      // listeners, so any seed data must come from one of those callbacks.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Order matters: `mDatabase` must be set and the invalidation tracker initialized before
      // listeners run. A listener that issues a query through a DAO in its own `onOpen` then finds
      // the database handle and change tracking already in place.
      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        mDatabase = db;
        // Sets up the tracking Room uses to notify observers of the 25 tables listed in
        // `createInvalidationTracker`. Skipping it would leave observable queries never
        // refreshing.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before any migration step. It removes Room's full-text-search content-sync triggers
      // so that migration SQL can alter tables without those triggers firing.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Intentionally empty; nothing needs to run after migrations beyond the schema check
      // RoomOpenHelper performs next.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Compares each expected table layout with what `TableInfo.read` finds in the file and
      // returns at the first mismatch, naming the table and printing both layouts. RoomOpenHelper
      // runs it after creation and after migrations, and turns a false result into an exception,
      // so a migration that leaves a column type or nullability wrong fails loudly. Each Column's
      // fourth argument is its primary-key position: 0 means not in the key, and 1 and 2 give the
      // order inside a composite key.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        // Expected layout of `organize_record`. The map capacity 4 equals its column count, and
        // `mediaUri` is the only column with key position 1. Foreign keys and indices are empty
        // sets, so the live table must also have none of either for `equals` to hold.
        final HashMap<String, TableInfo.Column> _columnsOrganizeRecord = new HashMap<String, TableInfo.Column>(4);
        _columnsOrganizeRecord.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrganizeRecord.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrganizeRecord.put("organizedAt", new TableInfo.Column("organizedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrganizeRecord.put("mediaSize", new TableInfo.Column("mediaSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrganizeRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrganizeRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrganizeRecord = new TableInfo("organize_record", _columnsOrganizeRecord, _foreignKeysOrganizeRecord, _indicesOrganizeRecord);
        final TableInfo _existingOrganizeRecord = TableInfo.read(db, "organize_record");
        // `equals` compares columns, foreign keys and indices together. Adding a column through a
        // migration without updating the map above, or the reverse, makes this branch return
        // false.
        if (!_infoOrganizeRecord.equals(_existingOrganizeRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "organize_record(com.jalnetra.photo.data.local.OrganizeRecordEntity).\n"
                  + " Expected:\n" + _infoOrganizeRecord + "\n"
                  + " Found:\n" + _existingOrganizeRecord);
        }
        // Nine columns for `compression_history`. `id` has key position 1, and AUTOINCREMENT
        // itself is not part of this comparison.
        final HashMap<String, TableInfo.Column> _columnsCompressionHistory = new HashMap<String, TableInfo.Column>(9);
        _columnsCompressionHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompressionHistory.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompressionHistory.put("originalSize", new TableInfo.Column("originalSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompressionHistory.put("compressedSize", new TableInfo.Column("compressedSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompressionHistory.put("profile", new TableInfo.Column("profile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompressionHistory.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompressionHistory.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompressionHistory.put("outputUri", new TableInfo.Column("outputUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompressionHistory.put("sourceAvailable", new TableInfo.Column("sourceAvailable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCompressionHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCompressionHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCompressionHistory = new TableInfo("compression_history", _columnsCompressionHistory, _foreignKeysCompressionHistory, _indicesCompressionHistory);
        final TableInfo _existingCompressionHistory = TableInfo.read(db, "compression_history");
        if (!_infoCompressionHistory.equals(_existingCompressionHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "compression_history(com.jalnetra.photo.data.local.CompressionHistoryEntity).\n"
                  + " Expected:\n" + _infoCompressionHistory + "\n"
                  + " Found:\n" + _existingCompressionHistory);
        }
        // Fifteen columns, all NOT NULL, so the live `error` and `outputUri` columns must also be
        // NOT NULL to pass.
        final HashMap<String, TableInfo.Column> _columnsVideoCompressionTask = new HashMap<String, TableInfo.Column>(15);
        _columnsVideoCompressionTask.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("sourceUri", new TableInfo.Column("sourceUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("sourceName", new TableInfo.Column("sourceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("sourceSize", new TableInfo.Column("sourceSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("sourceDateModified", new TableInfo.Column("sourceDateModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("profile", new TableInfo.Column("profile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("targetHeight", new TableInfo.Column("targetHeight", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("estimatedOutputSize", new TableInfo.Column("estimatedOutputSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("actualOutputSize", new TableInfo.Column("actualOutputSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("outputUri", new TableInfo.Column("outputUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("error", new TableInfo.Column("error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoCompressionTask.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoCompressionTask = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoCompressionTask = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoCompressionTask = new TableInfo("video_compression_task", _columnsVideoCompressionTask, _foreignKeysVideoCompressionTask, _indicesVideoCompressionTask);
        final TableInfo _existingVideoCompressionTask = TableInfo.read(db, "video_compression_task");
        if (!_infoVideoCompressionTask.equals(_existingVideoCompressionTask)) {
          return new RoomOpenHelper.ValidationResult(false, "video_compression_task(com.jalnetra.photo.data.local.VideoCompressionTaskEntity).\n"
                  + " Expected:\n" + _infoVideoCompressionTask + "\n"
                  + " Found:\n" + _existingVideoCompressionTask);
        }
        // Two columns keyed by `mediaUri`; a live table with an extra column would fail here.
        final HashMap<String, TableInfo.Column> _columnsFavoriteMedia = new HashMap<String, TableInfo.Column>(2);
        _columnsFavoriteMedia.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteMedia.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoriteMedia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavoriteMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavoriteMedia = new TableInfo("favorite_media", _columnsFavoriteMedia, _foreignKeysFavoriteMedia, _indicesFavoriteMedia);
        final TableInfo _existingFavoriteMedia = TableInfo.read(db, "favorite_media");
        if (!_infoFavoriteMedia.equals(_existingFavoriteMedia)) {
          return new RoomOpenHelper.ValidationResult(false, "favorite_media(com.jalnetra.photo.data.local.FavoriteMediaEntity).\n"
                  + " Expected:\n" + _infoFavoriteMedia + "\n"
                  + " Found:\n" + _existingFavoriteMedia);
        }
        // `tagKey` carries key position 2 and `mediaUri` position 1. Creating the table with
        // PRIMARY KEY(tagKey, mediaUri) would reverse them and fail validation.
        final HashMap<String, TableInfo.Column> _columnsMediaTag = new HashMap<String, TableInfo.Column>(4);
        _columnsMediaTag.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaTag.put("tag", new TableInfo.Column("tag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaTag.put("tagKey", new TableInfo.Column("tagKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaTag.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaTag = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaTag = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaTag = new TableInfo("media_tag", _columnsMediaTag, _foreignKeysMediaTag, _indicesMediaTag);
        final TableInfo _existingMediaTag = TableInfo.read(db, "media_tag");
        if (!_infoMediaTag.equals(_existingMediaTag)) {
          return new RoomOpenHelper.ValidationResult(false, "media_tag(com.jalnetra.photo.data.local.MediaTagEntity).\n"
                  + " Expected:\n" + _infoMediaTag + "\n"
                  + " Found:\n" + _existingMediaTag);
        }
        // Three columns keyed by `mediaUri`, with `text` required to be NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsMediaNote = new HashMap<String, TableInfo.Column>(3);
        _columnsMediaNote.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaNote.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaNote.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaNote = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaNote = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaNote = new TableInfo("media_note", _columnsMediaNote, _foreignKeysMediaNote, _indicesMediaNote);
        final TableInfo _existingMediaNote = TableInfo.read(db, "media_note");
        if (!_infoMediaNote.equals(_existingMediaNote)) {
          return new RoomOpenHelper.ValidationResult(false, "media_note(com.jalnetra.photo.data.local.MediaNoteEntity).\n"
                  + " Expected:\n" + _infoMediaNote + "\n"
                  + " Found:\n" + _existingMediaNote);
        }
        // Seventeen columns, of which only `error` is expected to be nullable, with the false
        // third argument.
        final HashMap<String, TableInfo.Column> _columnsSimilarityFeature = new HashMap<String, TableInfo.Column>(17);
        _columnsSimilarityFeature.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("mediaSize", new TableInfo.Column("mediaSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("dateModified", new TableInfo.Column("dateModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("algorithmVersion", new TableInfo.Column("algorithmVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("sha256", new TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("pHash", new TableInfo.Column("pHash", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("dHash", new TableInfo.Column("dHash", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("colorHistogram", new TableInfo.Column("colorHistogram", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("sharpness", new TableInfo.Column("sharpness", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("exposure", new TableInfo.Column("exposure", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("qualityScore", new TableInfo.Column("qualityScore", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("dateTaken", new TableInfo.Column("dateTaken", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("isFavorite", new TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityFeature.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false, matching the `error` column declared without NOT NULL in
        // `createAllTables`; making either side NOT NULL alone breaks the match.
        _columnsSimilarityFeature.put("error", new TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSimilarityFeature = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSimilarityFeature = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSimilarityFeature = new TableInfo("similarity_feature", _columnsSimilarityFeature, _foreignKeysSimilarityFeature, _indicesSimilarityFeature);
        final TableInfo _existingSimilarityFeature = TableInfo.read(db, "similarity_feature");
        if (!_infoSimilarityFeature.equals(_existingSimilarityFeature)) {
          return new RoomOpenHelper.ValidationResult(false, "similarity_feature(com.jalnetra.photo.data.local.SimilarityFeatureEntity).\n"
                  + " Expected:\n" + _infoSimilarityFeature + "\n"
                  + " Found:\n" + _existingSimilarityFeature);
        }
        // Eleven columns: `leftUri` has key position 1 and `rightUri` position 2, matching PRIMARY
        // KEY(leftUri, rightUri).
        final HashMap<String, TableInfo.Column> _columnsSimilarityPair = new HashMap<String, TableInfo.Column>(11);
        _columnsSimilarityPair.put("leftUri", new TableInfo.Column("leftUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityPair.put("rightUri", new TableInfo.Column("rightUri", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityPair.put("confidence", new TableInfo.Column("confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityPair.put("pHashDistance", new TableInfo.Column("pHashDistance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityPair.put("colorCorrelation", new TableInfo.Column("colorCorrelation", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityPair.put("orbMatches", new TableInfo.Column("orbMatches", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityPair.put("inlierRatio", new TableInfo.Column("inlierRatio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityPair.put("overlapRatio", new TableInfo.Column("overlapRatio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityPair.put("ssim", new TableInfo.Column("ssim", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityPair.put("exactDuplicate", new TableInfo.Column("exactDuplicate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityPair.put("verifiedAt", new TableInfo.Column("verifiedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSimilarityPair = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSimilarityPair = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSimilarityPair = new TableInfo("similarity_pair", _columnsSimilarityPair, _foreignKeysSimilarityPair, _indicesSimilarityPair);
        final TableInfo _existingSimilarityPair = TableInfo.read(db, "similarity_pair");
        if (!_infoSimilarityPair.equals(_existingSimilarityPair)) {
          return new RoomOpenHelper.ValidationResult(false, "similarity_pair(com.jalnetra.photo.data.local.SimilarityPairEntity).\n"
                  + " Expected:\n" + _infoSimilarityPair + "\n"
                  + " Found:\n" + _existingSimilarityPair);
        }
        // Two columns, both of which make up the key, in the order `leftUri` then `rightUri`.
        final HashMap<String, TableInfo.Column> _columnsSimilarityRejection = new HashMap<String, TableInfo.Column>(2);
        _columnsSimilarityRejection.put("leftUri", new TableInfo.Column("leftUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityRejection.put("rightUri", new TableInfo.Column("rightUri", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSimilarityRejection = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSimilarityRejection = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSimilarityRejection = new TableInfo("similarity_rejection", _columnsSimilarityRejection, _foreignKeysSimilarityRejection, _indicesSimilarityRejection);
        final TableInfo _existingSimilarityRejection = TableInfo.read(db, "similarity_rejection");
        if (!_infoSimilarityRejection.equals(_existingSimilarityRejection)) {
          return new RoomOpenHelper.ValidationResult(false, "similarity_rejection(com.jalnetra.photo.data.local.SimilarityRejectionEntity).\n"
                  + " Expected:\n" + _infoSimilarityRejection + "\n"
                  + " Found:\n" + _existingSimilarityRejection);
        }
        // Three columns and one index. This table's index set is not empty, so the live index must
        // match in name, uniqueness, column order and sort order.
        final HashMap<String, TableInfo.Column> _columnsSimilarityCandidateQueue = new HashMap<String, TableInfo.Column>(3);
        _columnsSimilarityCandidateQueue.put("leftUri", new TableInfo.Column("leftUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityCandidateQueue.put("rightUri", new TableInfo.Column("rightUri", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityCandidateQueue.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSimilarityCandidateQueue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSimilarityCandidateQueue = new HashSet<TableInfo.Index>(1);
        // A non-unique index with three ASC columns in the order `state`, `leftUri`, `rightUri`.
        // Renaming the index, or reordering its columns in the CREATE INDEX statement, makes
        // validation fail.
        _indicesSimilarityCandidateQueue.add(new TableInfo.Index("index_similarity_candidate_queue_state_leftUri_rightUri", false, Arrays.asList("state", "leftUri", "rightUri"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoSimilarityCandidateQueue = new TableInfo("similarity_candidate_queue", _columnsSimilarityCandidateQueue, _foreignKeysSimilarityCandidateQueue, _indicesSimilarityCandidateQueue);
        final TableInfo _existingSimilarityCandidateQueue = TableInfo.read(db, "similarity_candidate_queue");
        if (!_infoSimilarityCandidateQueue.equals(_existingSimilarityCandidateQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "similarity_candidate_queue(com.jalnetra.photo.data.local.SimilarityCandidateEntity).\n"
                  + " Expected:\n" + _infoSimilarityCandidateQueue + "\n"
                  + " Found:\n" + _existingSimilarityCandidateQueue);
        }
        // Three columns keyed by integer `id`.
        final HashMap<String, TableInfo.Column> _columnsSimilarityCandidateCursor = new HashMap<String, TableInfo.Column>(3);
        _columnsSimilarityCandidateCursor.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityCandidateCursor.put("fingerprint", new TableInfo.Column("fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityCandidateCursor.put("processed", new TableInfo.Column("processed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSimilarityCandidateCursor = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSimilarityCandidateCursor = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSimilarityCandidateCursor = new TableInfo("similarity_candidate_cursor", _columnsSimilarityCandidateCursor, _foreignKeysSimilarityCandidateCursor, _indicesSimilarityCandidateCursor);
        final TableInfo _existingSimilarityCandidateCursor = TableInfo.read(db, "similarity_candidate_cursor");
        if (!_infoSimilarityCandidateCursor.equals(_existingSimilarityCandidateCursor)) {
          return new RoomOpenHelper.ValidationResult(false, "similarity_candidate_cursor(com.jalnetra.photo.data.local.SimilarityCandidateCursor).\n"
                  + " Expected:\n" + _infoSimilarityCandidateCursor + "\n"
                  + " Found:\n" + _existingSimilarityCandidateCursor);
        }
        // Six columns keyed by `groupId`; `confidence` is REAL and `reclaimableBytes` is INTEGER,
        // and both must be NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsSimilarityGroup = new HashMap<String, TableInfo.Column>(6);
        _columnsSimilarityGroup.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityGroup.put("centerUri", new TableInfo.Column("centerUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityGroup.put("confidence", new TableInfo.Column("confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityGroup.put("reclaimableBytes", new TableInfo.Column("reclaimableBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityGroup.put("memberCount", new TableInfo.Column("memberCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityGroup.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSimilarityGroup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSimilarityGroup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSimilarityGroup = new TableInfo("similarity_group", _columnsSimilarityGroup, _foreignKeysSimilarityGroup, _indicesSimilarityGroup);
        final TableInfo _existingSimilarityGroup = TableInfo.read(db, "similarity_group");
        if (!_infoSimilarityGroup.equals(_existingSimilarityGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "similarity_group(com.jalnetra.photo.data.local.SimilarityGroupEntity).\n"
                  + " Expected:\n" + _infoSimilarityGroup + "\n"
                  + " Found:\n" + _existingSimilarityGroup);
        }
        // Six columns with composite key positions `groupId` 1 and `mediaUri` 2.
        final HashMap<String, TableInfo.Column> _columnsSimilarityGroupMember = new HashMap<String, TableInfo.Column>(6);
        _columnsSimilarityGroupMember.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityGroupMember.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityGroupMember.put("rank", new TableInfo.Column("rank", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityGroupMember.put("qualityScore", new TableInfo.Column("qualityScore", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityGroupMember.put("recommendedKeep", new TableInfo.Column("recommendedKeep", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityGroupMember.put("recommendationReason", new TableInfo.Column("recommendationReason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSimilarityGroupMember = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSimilarityGroupMember = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSimilarityGroupMember = new TableInfo("similarity_group_member", _columnsSimilarityGroupMember, _foreignKeysSimilarityGroupMember, _indicesSimilarityGroupMember);
        final TableInfo _existingSimilarityGroupMember = TableInfo.read(db, "similarity_group_member");
        if (!_infoSimilarityGroupMember.equals(_existingSimilarityGroupMember)) {
          return new RoomOpenHelper.ValidationResult(false, "similarity_group_member(com.jalnetra.photo.data.local.SimilarityGroupMemberEntity).\n"
                  + " Expected:\n" + _infoSimilarityGroupMember + "\n"
                  + " Found:\n" + _existingSimilarityGroupMember);
        }
        // Three columns with the ordered-pair key and a NOT NULL `createdAt`.
        final HashMap<String, TableInfo.Column> _columnsSimilarityExclusion = new HashMap<String, TableInfo.Column>(3);
        _columnsSimilarityExclusion.put("leftUri", new TableInfo.Column("leftUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityExclusion.put("rightUri", new TableInfo.Column("rightUri", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityExclusion.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSimilarityExclusion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSimilarityExclusion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSimilarityExclusion = new TableInfo("similarity_exclusion", _columnsSimilarityExclusion, _foreignKeysSimilarityExclusion, _indicesSimilarityExclusion);
        final TableInfo _existingSimilarityExclusion = TableInfo.read(db, "similarity_exclusion");
        if (!_infoSimilarityExclusion.equals(_existingSimilarityExclusion)) {
          return new RoomOpenHelper.ValidationResult(false, "similarity_exclusion(com.jalnetra.photo.data.local.SimilarityExclusionEntity).\n"
                  + " Expected:\n" + _infoSimilarityExclusion + "\n"
                  + " Found:\n" + _existingSimilarityExclusion);
        }
        // Six columns keyed by integer `id`; `message` must be NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsSimilarityIndexState = new HashMap<String, TableInfo.Column>(6);
        _columnsSimilarityIndexState.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityIndexState.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityIndexState.put("processed", new TableInfo.Column("processed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityIndexState.put("total", new TableInfo.Column("total", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityIndexState.put("lastCompletedAt", new TableInfo.Column("lastCompletedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimilarityIndexState.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSimilarityIndexState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSimilarityIndexState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSimilarityIndexState = new TableInfo("similarity_index_state", _columnsSimilarityIndexState, _foreignKeysSimilarityIndexState, _indicesSimilarityIndexState);
        final TableInfo _existingSimilarityIndexState = TableInfo.read(db, "similarity_index_state");
        if (!_infoSimilarityIndexState.equals(_existingSimilarityIndexState)) {
          return new RoomOpenHelper.ValidationResult(false, "similarity_index_state(com.jalnetra.photo.data.local.SimilarityIndexStateEntity).\n"
                  + " Expected:\n" + _infoSimilarityIndexState + "\n"
                  + " Found:\n" + _existingSimilarityIndexState);
        }
        // Four columns keyed by `mediaUri`.
        final HashMap<String, TableInfo.Column> _columnsMissingMediaReference = new HashMap<String, TableInfo.Column>(4);
        _columnsMissingMediaReference.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMissingMediaReference.put("missingSince", new TableInfo.Column("missingSince", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMissingMediaReference.put("missingScanCount", new TableInfo.Column("missingScanCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMissingMediaReference.put("lastCheckedAt", new TableInfo.Column("lastCheckedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMissingMediaReference = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMissingMediaReference = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMissingMediaReference = new TableInfo("missing_media_reference", _columnsMissingMediaReference, _foreignKeysMissingMediaReference, _indicesMissingMediaReference);
        final TableInfo _existingMissingMediaReference = TableInfo.read(db, "missing_media_reference");
        if (!_infoMissingMediaReference.equals(_existingMissingMediaReference)) {
          return new RoomOpenHelper.ValidationResult(false, "missing_media_reference(com.jalnetra.photo.data.local.MissingMediaReferenceEntity).\n"
                  + " Expected:\n" + _infoMissingMediaReference + "\n"
                  + " Found:\n" + _existingMissingMediaReference);
        }
        // Four columns, of which `motion` alone is expected to be nullable.
        final HashMap<String, TableInfo.Column> _columnsMediaMotionCache = new HashMap<String, TableInfo.Column>(4);
        _columnsMediaMotionCache.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaMotionCache.put("signature", new TableInfo.Column("signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false here, matching the `motion` INTEGER declared without NOT NULL.
        _columnsMediaMotionCache.put("motion", new TableInfo.Column("motion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaMotionCache.put("checkedAt", new TableInfo.Column("checkedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaMotionCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaMotionCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaMotionCache = new TableInfo("media_motion_cache", _columnsMediaMotionCache, _foreignKeysMediaMotionCache, _indicesMediaMotionCache);
        final TableInfo _existingMediaMotionCache = TableInfo.read(db, "media_motion_cache");
        if (!_infoMediaMotionCache.equals(_existingMediaMotionCache)) {
          return new RoomOpenHelper.ValidationResult(false, "media_motion_cache(com.jalnetra.photo.data.local.MotionCacheEntity).\n"
                  + " Expected:\n" + _infoMediaMotionCache + "\n"
                  + " Found:\n" + _existingMediaMotionCache);
        }
        // Seven columns keyed by `mediaUri`; both `text` and `blocks` are TEXT and NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsScreenshotText = new HashMap<String, TableInfo.Column>(7);
        _columnsScreenshotText.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotText.put("signature", new TableInfo.Column("signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotText.put("modelVersion", new TableInfo.Column("modelVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotText.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotText.put("blocks", new TableInfo.Column("blocks", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotText.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotText.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScreenshotText = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScreenshotText = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScreenshotText = new TableInfo("screenshot_text", _columnsScreenshotText, _foreignKeysScreenshotText, _indicesScreenshotText);
        final TableInfo _existingScreenshotText = TableInfo.read(db, "screenshot_text");
        if (!_infoScreenshotText.equals(_existingScreenshotText)) {
          return new RoomOpenHelper.ValidationResult(false, "screenshot_text(com.jalnetra.photo.data.local.ScreenshotTextEntity).\n"
                  + " Expected:\n" + _infoScreenshotText + "\n"
                  + " Found:\n" + _existingScreenshotText);
        }
        // Eight columns keyed by `mediaUri`, with `confidence` as REAL.
        final HashMap<String, TableInfo.Column> _columnsPhotoQuality = new HashMap<String, TableInfo.Column>(8);
        _columnsPhotoQuality.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoQuality.put("signature", new TableInfo.Column("signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoQuality.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoQuality.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoQuality.put("reason", new TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoQuality.put("decision", new TableInfo.Column("decision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoQuality.put("checkedAt", new TableInfo.Column("checkedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoQuality.put("confidence", new TableInfo.Column("confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotoQuality = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotoQuality = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhotoQuality = new TableInfo("photo_quality", _columnsPhotoQuality, _foreignKeysPhotoQuality, _indicesPhotoQuality);
        final TableInfo _existingPhotoQuality = TableInfo.read(db, "photo_quality");
        if (!_infoPhotoQuality.equals(_existingPhotoQuality)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_quality(com.jalnetra.photo.data.local.PhotoQualityEntity).\n"
                  + " Expected:\n" + _infoPhotoQuality + "\n"
                  + " Found:\n" + _existingPhotoQuality);
        }
        // Eight columns and a set sized for its three indexes. Every index created in
        // `createAllTables` for this table must appear in this set.
        final HashMap<String, TableInfo.Column> _columnsAchievementEvent = new HashMap<String, TableInfo.Column>(8);
        _columnsAchievementEvent.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementEvent.put("mediaKey", new TableInfo.Column("mediaKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementEvent.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementEvent.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementEvent.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementEvent.put("bytes", new TableInfo.Column("bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementEvent.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementEvent.put("chainId", new TableInfo.Column("chainId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAchievementEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAchievementEvent = new HashSet<TableInfo.Index>(3);
        // Each Index pairs its column list with an equally long list of sort orders. The
        // two-column index therefore needs two "ASC" entries, and a length mismatch would not
        // describe the live index.
        _indicesAchievementEvent.add(new TableInfo.Index("index_achievement_event_mediaKey_createdAt", false, Arrays.asList("mediaKey", "createdAt"), Arrays.asList("ASC", "ASC")));
        _indicesAchievementEvent.add(new TableInfo.Index("index_achievement_event_kind_mediaUri", false, Arrays.asList("kind", "mediaUri"), Arrays.asList("ASC", "ASC")));
        // The single-column index on `createdAt` is listed separately from the composite one that
        // also ends in `createdAt`; both are expected to exist.
        _indicesAchievementEvent.add(new TableInfo.Index("index_achievement_event_createdAt", false, Arrays.asList("createdAt"), Arrays.asList("ASC")));
        final TableInfo _infoAchievementEvent = new TableInfo("achievement_event", _columnsAchievementEvent, _foreignKeysAchievementEvent, _indicesAchievementEvent);
        final TableInfo _existingAchievementEvent = TableInfo.read(db, "achievement_event");
        if (!_infoAchievementEvent.equals(_existingAchievementEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "achievement_event(com.jalnetra.photo.data.local.AchievementEvent).\n"
                  + " Expected:\n" + _infoAchievementEvent + "\n"
                  + " Found:\n" + _existingAchievementEvent);
        }
        // Four columns keyed by `mediaUri`, with no indexes expected.
        final HashMap<String, TableInfo.Column> _columnsAchievementMedia = new HashMap<String, TableInfo.Column>(4);
        _columnsAchievementMedia.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementMedia.put("mediaKey", new TableInfo.Column("mediaKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementMedia.put("signature", new TableInfo.Column("signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementMedia.put("bytes", new TableInfo.Column("bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAchievementMedia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAchievementMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAchievementMedia = new TableInfo("achievement_media", _columnsAchievementMedia, _foreignKeysAchievementMedia, _indicesAchievementMedia);
        final TableInfo _existingAchievementMedia = TableInfo.read(db, "achievement_media");
        if (!_infoAchievementMedia.equals(_existingAchievementMedia)) {
          return new RoomOpenHelper.ValidationResult(false, "achievement_media(com.jalnetra.photo.data.local.AchievementMedia).\n"
                  + " Expected:\n" + _infoAchievementMedia + "\n"
                  + " Found:\n" + _existingAchievementMedia);
        }
        // Three columns keyed by integer `id`.
        final HashMap<String, TableInfo.Column> _columnsAchievementState = new HashMap<String, TableInfo.Column>(3);
        _columnsAchievementState.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementState.put("namespace", new TableInfo.Column("namespace", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementState.put("startedAt", new TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAchievementState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAchievementState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAchievementState = new TableInfo("achievement_state", _columnsAchievementState, _foreignKeysAchievementState, _indicesAchievementState);
        final TableInfo _existingAchievementState = TableInfo.read(db, "achievement_state");
        if (!_infoAchievementState.equals(_existingAchievementState)) {
          return new RoomOpenHelper.ValidationResult(false, "achievement_state(com.jalnetra.photo.data.local.AchievementState).\n"
                  + " Expected:\n" + _infoAchievementState + "\n"
                  + " Found:\n" + _existingAchievementState);
        }
        // Thirteen columns and three expected indexes. Nullability is checked per column, so a
        // migration that adds `endedAt` must leave it nullable.
        final HashMap<String, TableInfo.Column> _columnsAchievementSessions = new HashMap<String, TableInfo.Column>(13);
        _columnsAchievementSessions.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // `ownerUserId` is expected to be nullable, matching the table definition.
        _columnsAchievementSessions.put("ownerUserId", new TableInfo.Column("ownerUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessions.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessions.put("startedAt", new TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // `endedAt` is expected to be nullable as well; these two are the only nullable columns in
        // this table.
        _columnsAchievementSessions.put("endedAt", new TableInfo.Column("endedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessions.put("organizedCount", new TableInfo.Column("organizedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessions.put("archivedCount", new TableInfo.Column("archivedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessions.put("deletedCount", new TableInfo.Column("deletedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessions.put("compressedCount", new TableInfo.Column("compressedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessions.put("releasedBytes", new TableInfo.Column("releasedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessions.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessions.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessions.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAchievementSessions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAchievementSessions = new HashSet<TableInfo.Index>(3);
        // The three indexes on `status`, `ownerUserId` and `endedAt` are single-column and
        // non-unique, and must all exist by these exact names.
        _indicesAchievementSessions.add(new TableInfo.Index("index_achievement_sessions_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        _indicesAchievementSessions.add(new TableInfo.Index("index_achievement_sessions_ownerUserId", false, Arrays.asList("ownerUserId"), Arrays.asList("ASC")));
        _indicesAchievementSessions.add(new TableInfo.Index("index_achievement_sessions_endedAt", false, Arrays.asList("endedAt"), Arrays.asList("ASC")));
        final TableInfo _infoAchievementSessions = new TableInfo("achievement_sessions", _columnsAchievementSessions, _foreignKeysAchievementSessions, _indicesAchievementSessions);
        final TableInfo _existingAchievementSessions = TableInfo.read(db, "achievement_sessions");
        if (!_infoAchievementSessions.equals(_existingAchievementSessions)) {
          return new RoomOpenHelper.ValidationResult(false, "achievement_sessions(com.jalnetra.photo.data.local.AchievementSessionEntity).\n"
                  + " Expected:\n" + _infoAchievementSessions + "\n"
                  + " Found:\n" + _existingAchievementSessions);
        }
        // Four columns with composite key positions `sessionId` 1 and `mediaUri` 2.
        final HashMap<String, TableInfo.Column> _columnsAchievementSessionMedia = new HashMap<String, TableInfo.Column>(4);
        _columnsAchievementSessionMedia.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessionMedia.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessionMedia.put("organized", new TableInfo.Column("organized", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementSessionMedia.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAchievementSessionMedia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAchievementSessionMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAchievementSessionMedia = new TableInfo("achievement_session_media", _columnsAchievementSessionMedia, _foreignKeysAchievementSessionMedia, _indicesAchievementSessionMedia);
        final TableInfo _existingAchievementSessionMedia = TableInfo.read(db, "achievement_session_media");
        if (!_infoAchievementSessionMedia.equals(_existingAchievementSessionMedia)) {
          return new RoomOpenHelper.ValidationResult(false, "achievement_session_media(com.jalnetra.photo.data.local.AchievementSessionMediaEntity).\n"
                  + " Expected:\n" + _infoAchievementSessionMedia + "\n"
                  + " Found:\n" + _existingAchievementSessionMedia);
        }
        // Three columns with composite key positions `ownerUserId` 1 and `code` 2; here
        // `ownerUserId` is NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsAchievementUnlocks = new HashMap<String, TableInfo.Column>(3);
        _columnsAchievementUnlocks.put("ownerUserId", new TableInfo.Column("ownerUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementUnlocks.put("code", new TableInfo.Column("code", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAchievementUnlocks.put("unlockedAt", new TableInfo.Column("unlockedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAchievementUnlocks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAchievementUnlocks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAchievementUnlocks = new TableInfo("achievement_unlocks", _columnsAchievementUnlocks, _foreignKeysAchievementUnlocks, _indicesAchievementUnlocks);
        final TableInfo _existingAchievementUnlocks = TableInfo.read(db, "achievement_unlocks");
        if (!_infoAchievementUnlocks.equals(_existingAchievementUnlocks)) {
          return new RoomOpenHelper.ValidationResult(false, "achievement_unlocks(com.jalnetra.photo.data.local.AchievementUnlockEntity).\n"
                  + " Expected:\n" + _infoAchievementUnlocks + "\n"
                  + " Found:\n" + _existingAchievementUnlocks);
        }
        // Reached only when all 25 tables have matched, so a true result means the whole schema
        // agrees, not just part of it.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "be0168e36c13c716938869dd51e68b00", "a170755de3037692ffef4b01bcec1fd6");
    // The configuration carries the context, the file name and the RoomOpenHelper callback built
    // above. The SQLite layer then calls back into that delegate for create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory from the Room configuration decides which SQLite helper implementation is used.
    // This method only returns what it builds.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Registers all 25 tables with the tracker so that writes to any of them can notify observers.
  // The shadow-table and view maps are empty, so only these plain table names are tracked. A table
  // added to the schema but left out of this list would never trigger observers.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "organize_record","compression_history","video_compression_task","favorite_media","media_tag","media_note","similarity_feature","similarity_pair","similarity_rejection","similarity_candidate_queue","similarity_candidate_cursor","similarity_group","similarity_group_member","similarity_exclusion","similarity_index_state","missing_media_reference","media_motion_cache","screenshot_text","photo_quality","achievement_event","achievement_media","achievement_state","achievement_sessions","achievement_session_media","achievement_unlocks");
  }

  // Deletes every row from every entity table but keeps the tables, indexes and the
  // `room_master_table` row, so the identity check still passes on the next open. It refuses to
  // run on the main thread unless the database was built to allow main-thread queries.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is started through RoomDatabase rather than directly on `_db`, so Room's
      // own transaction handling, including invalidation refresh when the outermost transaction
      // ends, applies to these deletes.
      super.beginTransaction();
      // The deletes run inside one transaction, so all 25 tables are cleared together. If, for
      // example, the `similarity_pair` delete throws, `setTransactionSuccessful` is never reached
      // and `endTransaction` rolls back the earlier deletes too.
      _db.execSQL("DELETE FROM `organize_record`");
      _db.execSQL("DELETE FROM `compression_history`");
      _db.execSQL("DELETE FROM `video_compression_task`");
      _db.execSQL("DELETE FROM `favorite_media`");
      _db.execSQL("DELETE FROM `media_tag`");
      _db.execSQL("DELETE FROM `media_note`");
      _db.execSQL("DELETE FROM `similarity_feature`");
      _db.execSQL("DELETE FROM `similarity_pair`");
      _db.execSQL("DELETE FROM `similarity_rejection`");
      _db.execSQL("DELETE FROM `similarity_candidate_queue`");
      _db.execSQL("DELETE FROM `similarity_candidate_cursor`");
      _db.execSQL("DELETE FROM `similarity_group`");
      _db.execSQL("DELETE FROM `similarity_group_member`");
      _db.execSQL("DELETE FROM `similarity_exclusion`");
      _db.execSQL("DELETE FROM `similarity_index_state`");
      _db.execSQL("DELETE FROM `missing_media_reference`");
      _db.execSQL("DELETE FROM `media_motion_cache`");
      _db.execSQL("DELETE FROM `screenshot_text`");
      _db.execSQL("DELETE FROM `photo_quality`");
      _db.execSQL("DELETE FROM `achievement_event`");
      _db.execSQL("DELETE FROM `achievement_media`");
      _db.execSQL("DELETE FROM `achievement_state`");
      _db.execSQL("DELETE FROM `achievement_sessions`");
      _db.execSQL("DELETE FROM `achievement_session_media`");
      _db.execSQL("DELETE FROM `achievement_unlocks`");
      // Marking success is the last step in the try block, so only a run in which all 25 deletes
      // completed commits.
      super.setTransactionSuccessful();
    } finally {
      // Always runs, on success or failure, before the checkpoint and VACUUM below. When a delete
      // has thrown, those two steps still execute and the exception propagates after them.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log back into the main file. The returned cursor
      // is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside an open transaction. If the caller had an outer transaction,
      // `endTransaction` above only closed the inner level, so VACUUM is skipped rather than
      // failing.
      if (!_db.inTransaction()) {
        // Rebuilds the file to release the pages freed by the deletes; without it, the file keeps
        // its size after all rows are gone.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation reports needing. Room
  // checks this map against the converters supplied when the database was built, so each of the
  // eleven DAOs needs an entry here.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(OrganizeDao.class, OrganizeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CompressionDao.class, CompressionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FavoriteDao.class, FavoriteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MediaTagDao.class, MediaTagDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MediaNoteDao.class, MediaNoteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SimilarityDao.class, SimilarityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SimilarityCandidateDao.class, SimilarityCandidateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MissingMediaReferenceDao.class, MissingMediaReferenceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MediaAnalysisDao.class, MediaAnalysisDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AchievementDao.class, AchievementDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AchievementSessionDao.class, AchievementSessionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set: no auto-migration spec classes are required by this database.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so any move from an older schema version must come from migrations
  // supplied in the configuration or from a destructive rebuild.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation. The first null test avoids locking once the DAO exists. For
  // example, if two threads both see null at the first test, one enters the lock and creates the
  // DAO, and the second then sees it non-null at the inner test and returns the same instance.
  @Override
  public OrganizeDao organizeDao() {
    if (_organizeDao != null) {
      return _organizeDao;
    } else {
      // The lock is on this database object, so it is shared with the other ten DAO getters.
      // Concurrent first calls to different getters wait on one another only briefly.
      synchronized(this) {
        if(_organizeDao == null) {
          _organizeDao = new OrganizeDao_Impl(this);
        }
        return _organizeDao;
      }
    }
  }

  // Same lazy single-instance pattern as `organizeDao()`. Each call after the first returns the
  // cached CompressionDao_Impl without locking.
  @Override
  public CompressionDao compressionDao() {
    if (_compressionDao != null) {
      return _compressionDao;
    } else {
      synchronized(this) {
        if(_compressionDao == null) {
          _compressionDao = new CompressionDao_Impl(this);
        }
        return _compressionDao;
      }
    }
  }

  // Same lazy single-instance pattern; the FavoriteDao_Impl is constructed with this database as
  // its only dependency.
  @Override
  public FavoriteDao favoriteDao() {
    if (_favoriteDao != null) {
      return _favoriteDao;
    } else {
      synchronized(this) {
        if(_favoriteDao == null) {
          _favoriteDao = new FavoriteDao_Impl(this);
        }
        return _favoriteDao;
      }
    }
  }

  // Same lazy single-instance pattern for MediaTagDao.
  @Override
  public MediaTagDao mediaTagDao() {
    if (_mediaTagDao != null) {
      return _mediaTagDao;
    } else {
      synchronized(this) {
        if(_mediaTagDao == null) {
          _mediaTagDao = new MediaTagDao_Impl(this);
        }
        return _mediaTagDao;
      }
    }
  }

  // Same lazy single-instance pattern for MediaNoteDao.
  @Override
  public MediaNoteDao mediaNoteDao() {
    if (_mediaNoteDao != null) {
      return _mediaNoteDao;
    } else {
      synchronized(this) {
        if(_mediaNoteDao == null) {
          _mediaNoteDao = new MediaNoteDao_Impl(this);
        }
        return _mediaNoteDao;
      }
    }
  }

  // Same lazy single-instance pattern for SimilarityDao.
  @Override
  public SimilarityDao similarityDao() {
    if (_similarityDao != null) {
      return _similarityDao;
    } else {
      synchronized(this) {
        if(_similarityDao == null) {
          _similarityDao = new SimilarityDao_Impl(this);
        }
        return _similarityDao;
      }
    }
  }

  // Same lazy single-instance pattern for SimilarityCandidateDao.
  @Override
  public SimilarityCandidateDao similarityCandidateDao() {
    if (_similarityCandidateDao != null) {
      return _similarityCandidateDao;
    } else {
      synchronized(this) {
        if(_similarityCandidateDao == null) {
          _similarityCandidateDao = new SimilarityCandidateDao_Impl(this);
        }
        return _similarityCandidateDao;
      }
    }
  }

  // Same lazy single-instance pattern for MissingMediaReferenceDao.
  @Override
  public MissingMediaReferenceDao missingMediaReferenceDao() {
    if (_missingMediaReferenceDao != null) {
      return _missingMediaReferenceDao;
    } else {
      synchronized(this) {
        if(_missingMediaReferenceDao == null) {
          _missingMediaReferenceDao = new MissingMediaReferenceDao_Impl(this);
        }
        return _missingMediaReferenceDao;
      }
    }
  }

  // Same lazy single-instance pattern for MediaAnalysisDao.
  @Override
  public MediaAnalysisDao mediaAnalysisDao() {
    if (_mediaAnalysisDao != null) {
      return _mediaAnalysisDao;
    } else {
      synchronized(this) {
        if(_mediaAnalysisDao == null) {
          _mediaAnalysisDao = new MediaAnalysisDao_Impl(this);
        }
        return _mediaAnalysisDao;
      }
    }
  }

  // Same lazy single-instance pattern for AchievementDao.
  @Override
  public AchievementDao achievementDao() {
    if (_achievementDao != null) {
      return _achievementDao;
    } else {
      synchronized(this) {
        if(_achievementDao == null) {
          _achievementDao = new AchievementDao_Impl(this);
        }
        return _achievementDao;
      }
    }
  }

  // Same lazy single-instance pattern for AchievementSessionDao, the last of the eleven getters.
  // Each getter keeps one DAO per database instance, never more.
  @Override
  public AchievementSessionDao achievementSessionDao() {
    if (_achievementSessionDao != null) {
      return _achievementSessionDao;
    } else {
      synchronized(this) {
        if(_achievementSessionDao == null) {
          _achievementSessionDao = new AchievementSessionDao_Impl(this);
        }
        return _achievementSessionDao;
      }
    }
  }
}
