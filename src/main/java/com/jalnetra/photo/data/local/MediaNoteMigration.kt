/*
 * Room migration from schema 15 to 16 that creates the media_note table to match MediaNoteEntity;
 * IF NOT EXISTS leaves an existing table untouched.
 */
package com.jalnetra.photo.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MediaNoteMigration {
    val migration = object : Migration(15, 16) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS media_note (mediaUri TEXT NOT NULL, text TEXT NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(mediaUri))")
        }
    }
}
