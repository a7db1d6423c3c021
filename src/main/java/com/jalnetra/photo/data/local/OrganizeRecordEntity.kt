/*
 * One organizing outcome per media URI; status is free text that the DAO queries filter on.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "organize_record")
data class OrganizeRecordEntity(
    @PrimaryKey
    val mediaUri: String,
    val status: String,
    val organizedAt: Long,
    val mediaSize: Long
)
