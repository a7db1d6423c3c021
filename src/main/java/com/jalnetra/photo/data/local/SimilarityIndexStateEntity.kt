/*
 * Room table row holding the progress of similarity indexing: a status, processed and total
 * counts, the last completion time and a message. Because id defaults to 1 and invoke never sets
 * it, these writes all target one row.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "similarity_index_state")
data class SimilarityIndexStateEntity(
    @PrimaryKey val id: Int = 1,
    val status: String,
    val processed: Int,
    val total: Int,
    val lastCompletedAt: Long,
    val message: String = ""
) {
    /**
     * This overload replaces only status and keeps the current message unless a new one is passed.
     */
    fun copy(state: String, message: String = this.message) = copy(status = state, message = message)

    companion object {
        /** 各处写入状态行时的叫法：phase、processedCount/hashedImages/indexed、totalCount/totalImages、lastMessage。 */
        operator fun invoke(status: String? = null, phase: String? = null, processed: Int? = null, processedCount: Int? = null, hashedImages: Int? = null, indexed: Int? = null, total: Int? = null, totalCount: Int? = null, totalImages: Int? = null, lastCompletedAt: Long, message: String? = null, lastMessage: String? = null) =
            SimilarityIndexStateEntity(status = status ?: phase.orEmpty(), processed = processed ?: processedCount ?: hashedImages ?: indexed ?: 0, total = total ?: totalCount ?: totalImages ?: 0, lastCompletedAt = lastCompletedAt, message = message ?: lastMessage.orEmpty())
    }
}
