/*
 * Maps one queue row: two URIs forming the key, plus a state defaulting to 0, indexed by state
 * then pair.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "similarity_candidate_queue", primaryKeys = ["leftUri", "rightUri"], indices = [Index("state", "leftUri", "rightUri")])
data class SimilarityCandidateEntity(val leftUri: String, val rightUri: String, val state: Int = 0)
