/*
 * Media notes keyed by URI strings are read from the app database as flows or a one-shot suspend
 * lookup, and written through normalizeMediaNote. Saving a note that trims to empty deletes its
 * row instead of storing an empty string.
 */
package com.jalnetra.photo.data

import android.content.Context
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.MediaNoteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 单张照片/视频备注的最大长度。 */
const val MAX_MEDIA_NOTE_LENGTH = 1000

/**
 * 校验并标准化备注入库前的文本：
 * - 去掉首尾空白，全空白的输入会变成空串；
 * - 超过 [MAX_MEDIA_NOTE_LENGTH] 直接拒绝。
 */
fun normalizeMediaNote(raw: String): String {
    // The length check runs on the raw input before trimming, so 1001 characters that would trim
    // to 990 are still rejected with IllegalArgumentException.
    require(raw.length <= MAX_MEDIA_NOTE_LENGTH) { "备注最多 $MAX_MEDIA_NOTE_LENGTH 字" }
    return raw.trim()
}

/**
 * 媒体备注的数据访问入口。以媒体的 URI 字符串作为键。
 */
object MediaNoteStore {
    /** 订阅所有备注，按 uri 组成映射。 */
    fun observeByUri(context: Context): Flow<Map<String, String>> {
        val dao = AppDatabase.getInstance(context).mediaNoteDao()
        // If two entries share a URI, associate keeps the later one.
        return dao.observeAll().map { list -> list.associate { it.mediaUri to it.text } }
    }

    /** 订阅单张媒体的备注，没有备注时发出 null。 */
    fun observe(context: Context, uri: String): Flow<String?> {
        val dao = AppDatabase.getInstance(context).mediaNoteDao()
        return dao.observe(uri).map { it?.text }
    }

    suspend fun get(context: Context, uri: String): String {
        val dao = AppDatabase.getInstance(context).mediaNoteDao()
        // A missing note returns an empty string here, while observe emits null.
        return dao.get(uri)?.text ?: ""
    }

    /** 保存备注；空白会直接删除对应行。 */
    suspend fun save(context: Context, uri: String, raw: String) {
        require(uri.isNotBlank())
        val text = normalizeMediaNote(raw)
        val dao = AppDatabase.getInstance(context).mediaNoteDao()
        // Each upsert stamps the current wall-clock time in milliseconds.
        if (text.isEmpty()) dao.delete(uri)
        else dao.upsert(MediaNoteEntity(uri, text, System.currentTimeMillis()))
    }
}
