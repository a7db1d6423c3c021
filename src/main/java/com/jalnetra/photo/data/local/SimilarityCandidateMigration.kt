/*
 * Moving the schema from 13 to 14 creates the candidate queue table, its state-and-pair index and
 * the cursor table. IF NOT EXISTS lets the same statements run without failing on a database that
 * already has them.
 */
package com.jalnetra.photo.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal object SimilarityCandidateMigration {
    val statements = listOf(
        "CREATE TABLE IF NOT EXISTS similarity_candidate_queue (leftUri TEXT NOT NULL, rightUri TEXT NOT NULL, state INTEGER NOT NULL, PRIMARY KEY(leftUri,rightUri))",
        "CREATE INDEX IF NOT EXISTS index_similarity_candidate_queue_state_leftUri_rightUri ON similarity_candidate_queue(state,leftUri,rightUri)",
        "CREATE TABLE IF NOT EXISTS similarity_candidate_cursor (id INTEGER NOT NULL, fingerprint TEXT NOT NULL, processed INTEGER NOT NULL, PRIMARY KEY(id))",
    )

    val migration = object : Migration(13, 14) {
        override fun migrate(db: SupportSQLiteDatabase) = statements.forEach(db::execSQL)
    }
}
