/*
 * Caches one public media folder tree per media type and mirrors it into a StateFlow for
 * observers. get serves a cached tree without locking; otherwise it takes the type's mutex, checks
 * the cache again, scans on the IO dispatcher, records the scan time and stores the result.
 */
package com.jalnetra.photo.data

import com.jalnetra.photo.domain.MediaType
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 应用级公共媒体目录树内存缓存，按媒体类型分别保存。
 *
 * - [cached] 只返回已缓存的树，从不主动拉取
 * - [get] 在该类型的 Mutex 内做一次重建，并发请求只排队等待，进锁后先复查缓存
 * - force 请求仅在上次重建 1.5 秒内时直接返回缓存
 * - [invalidate] 丢弃缓存后，下次 [get] 从磁盘重建
 */
object PublicMediaFolderTreeStore {

    // force 请求可复用缓存的时间窗口。
    private const val FRESH_MS = 1_500L

    private val cache = ConcurrentHashMap<MediaType, PublicMediaFolderTree>()
    /**
     * Time of the last rebuild for each type; isFresh measures against it, and a missing entry
     * always counts as stale.
     */
    private val inspectedAt = ConcurrentHashMap<MediaType, Long>()
    // 每种类型一个 Mutex：同类并发入口在锁上排队，进锁后复查缓存，避免重复查询。
    private val locks = ConcurrentHashMap<MediaType, Mutex>()
    /**
     * Only PHOTO has its own flow; every other type shares the video flow in both observe and
     * publish.
     */
    private val photo = MutableStateFlow<PublicMediaFolderTree?>(null)
    private val video = MutableStateFlow<PublicMediaFolderTree?>(null)

    /** 当前已知的公共目录树；不会触发查询。 */
    fun cached(type: MediaType): PublicMediaFolderTree? = cache[type] ?: observe(type).value

    /** 观察该类型已发布的目录树。 */
    fun observe(type: MediaType): StateFlow<PublicMediaFolderTree?> =
        if (type == MediaType.PHOTO) photo else video

    /**
     * 返回该类型的完整公共目录树；未缓存时在 IO 上重建一次。
     * [refresh] 为 true 时只有 1.5 秒内刚建成的缓存才会直接返回。
     */
    suspend fun get(type: MediaType, refresh: Boolean = false): PublicMediaFolderTree {
        val force = refresh
        // A non-forced call returns any cached tree without locking, and publishes it only while
        // the flow is still null.
        if (!force) cache[type]?.let { publishIfAbsent(type, it); return it }
        if (force && isFresh(type)) cache[type]?.let { publishIfAbsent(type, it); return it }
        val m = locks.getOrPut(type) { Mutex() }
        return m.withLock {
            if (!force) cache[type]?.let { return@withLock it }
            // 等锁期间其他入口可能已重建过目录。
            if (force && isFresh(type)) cache[type]?.let { return@withLock it }
            // old and tree are compared as data classes, so a rescan with identical paths and
            // counts does not emit.
            val old = cache[type]
            val tree = withContext(Dispatchers.IO) { inspectPublicMediaFolderTree(type) }
            // The timestamp is taken after the scan finishes, so the 1.5 s window starts when the
            // tree is ready.
            inspectedAt[type] = System.currentTimeMillis()
            cache[type] = tree
            // 内容未变不发射。
            if (old != tree) publish(type, tree)
            tree
        }
    }

    /**
     * 丢弃缓存，下次 [get] 从磁盘重建；[type] 为 null 时丢弃所有类型。
     */
    fun invalidate(type: MediaType? = null) {
        // This clears only the map and the timestamps; the flows keep the last tree, so cached
        // still returns it.
        if (type == null) {
            cache.clear()
            inspectedAt.clear()
        } else {
            cache.remove(type)
            inspectedAt.remove(type)
        }
    }

    private fun isFresh(type: MediaType): Boolean {
        val at = inspectedAt[type] ?: return false
        // For example, a rebuild at t=10_000 stays fresh until t=11_499, and a forced get at
        // 11_500 rescans.
        return System.currentTimeMillis() - at < FRESH_MS
    }

    private fun publish(type: MediaType, tree: PublicMediaFolderTree) {
        if (type == MediaType.PHOTO) photo.value = tree else video.value = tree
    }

    private fun publishIfAbsent(type: MediaType, tree: PublicMediaFolderTree) {
        val value = if (type == MediaType.PHOTO) photo.value else video.value
        if (value == null) publish(type, tree)
    }
}
