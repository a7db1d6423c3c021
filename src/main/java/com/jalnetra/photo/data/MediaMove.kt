/*
 * Maps user-entered folder paths onto the public media roots (DCIM and Pictures, plus Movies for
 * video), scans those roots on disk to decide which folders count as albums, and renames, deletes
 * or re-targets media by rewriting MediaStore relative paths. Text helpers normalize a path first,
 * resolveMediaFolderPath and resolveWritableMediaFolderPath pick a root, and
 * isAllowedMediaMovePath is checked again for each item inside updateMediaRelativePaths before any
 * ContentResolver update. The folder scan fills two LinkedHashMaps keyed by folderPathKey: one
 * holds per-folder file counts and the other holds kept paths. It walks each allowed root depth
 * first, then looks once at extra top-level storage folders. Only the item updates switch to the
 * IO dispatcher.
 */
package com.jalnetra.photo.data

import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val PACKAGE_LIKE_FOLDER = Regex("")

/**
 * Backslashes become slashes, repeated slashes collapse, outer slashes go, and a leading
 * "storage/emulated/0/" or "sdcard/" is stripped. A first segment matching an allowed root
 * ignoring case takes the root's canonical spelling; otherwise the whole path is nested under the
 * fallback root. For a photo, "\dcim\Cam\" gives "DCIM/Cam/", "Trips/Rome" gives
 * "Pictures/Trips/Rome/", and "Movies/x" gives "Pictures/Movies/x/". The result always ends in one
 * slash.
 */
fun normalizeMediaTargetPath(path: String, type: MediaType): String {
    val clean = path.trim().replace('\\', '/').trim('/').replace(Regex("/+"), "/")
        .removePrefix("storage/emulated/0/")
        .removePrefix("sdcard/")
    val fallbackRoot = if (type == MediaType.VIDEO) "Movies" else "Pictures"
    // A blank input yields only the fallback root, e.g. "Movies/" for a video.
    if (clean.isBlank()) return "$fallbackRoot/"
    val first = clean.substringBefore('/')
    val matchedRoot = allowedMediaRoots(type).firstOrNull { root ->
        root.equals(first, ignoreCase = true)
    }
    val pathWithAllowedRoot = if (matchedRoot != null) {
        // removePrefix keeps the leading slash of the remainder, so "dcim/Cam" becomes "DCIM" +
        // "/Cam".
        matchedRoot + clean.removePrefix(first)
    } else {
        "$fallbackRoot/$clean"
    }
    return pathWithAllowedRoot.trimEnd('/') + "/"
}

/**
 * Callers use firstOrNull on this list to recover the canonical spelling of a root, and the scan
 * visits the roots in this order.
 */
fun allowedMediaRoots(type: MediaType): List<String> {
    return if (type == MediaType.VIDEO) {
        listOf("DCIM", "Movies", "Pictures")
    } else {
        listOf("DCIM", "Pictures")
    }
}

/**
 * Only paths whose first segment is an allowed root resolve. Hidden folders are skipped, and names
 * that differ only by case collapse to the first one listed. An unreadable parent gives an empty
 * list.
 */
fun listPublicMediaSubfolders(parentRelativePath: String, type: MediaType): List<String> {
    val parent = resolvePublicMediaDirectory(parentRelativePath, type) ?: return emptyList()
    if (!parent.isDirectory) return emptyList()
    val parentPath = storedFolderPath(parentRelativePath)
    return parent.listFiles()
        ?.asSequence()
        ?.filter { it.isDirectory && !it.name.startsWith('.') }
        ?.map { storedFolderPath("$parentPath${it.name}/") }
        ?.distinctBy { it.lowercase() }
        ?.toList()
        .orEmpty()
}

/**
 * directoryFileCounts uses this to leave hidden files and these two metadata files out of the
 * "others" count, so they do not stop a folder from being kept.
 */
fun isIgnorablePublicFileName(name: String): Boolean {
    val trimmed = name.trim()
    if (trimmed.startsWith('.')) return true
    return trimmed.equals("Thumbs.db", ignoreCase = true) ||
        trimmed.equals("desktop.ini", ignoreCase = true)
}

/**
 * Classification uses the lowercased extension only, so "IMG.JPG" is PHOTO. A name without a dot
 * gets "" and falls to OTHER.
 */
fun classifyPublicFileName(name: String): PublicFileKind {
    val extension = name.substringAfterLast('.', "").lowercase()
    return when (extension) {
        "jpg", "jpeg", "png", "heic", "heif", "webp", "gif", "bmp",
        "dng", "nef", "cr2", "arw", "raw" -> PublicFileKind.PHOTO
        "mp4", "m4v", "mov", "mkv", "avi", "webm", "3gp", "3gpp",
        "mpeg", "mpg" -> PublicFileKind.VIDEO
        else -> PublicFileKind.OTHER
    }
}

/** 纯规则：给定文件夹是否存在、子项数量结果、删除是否成功，返回删除结果。 */
fun publicFolderDeleteResult(
    isDirectory: Boolean,
    childCount: Int?,
    deleted: Boolean
): PublicFolderDeleteResult = when {
    // Check order matters: a missing folder wins, a null count means the listing failed, and any
    // child at all means NotEmpty. Only an empty folder depends on the delete flag, so count 0
    // with deleted false gives Rejected.
    !isDirectory -> PublicFolderDeleteResult.NotOnDisk
    childCount == null -> PublicFolderDeleteResult.Rejected
    childCount > 0 -> PublicFolderDeleteResult.NotEmpty
    deleted -> PublicFolderDeleteResult.Removed
    else -> PublicFolderDeleteResult.Rejected
}

/**
 * Input names are trimmed of slashes, and the function keeps only single, non-hidden segments that
 * are not package-like. It drops media roots and known system names ignoring case, then removes
 * case-insensitive duplicates. For example, "Screenshots/" becomes "Screenshots".
 */
fun extraDiscoverableStorageRoots(type: MediaType, names: List<String>): List<String> {
    val ignored = (allowedMediaRoots(type) + knownSystemStorageRoots())
        .map { it.lowercase() }
        .toSet()
    return names
        .asSequence()
        .map { it.trim().trim('/' ) }
        .filter { it.isNotEmpty() && !it.contains('/') && !it.startsWith('.') }
        .filter { !looksLikeAndroidPackageName(it) }
        .filter { it.lowercase() !in ignored }
        .distinctBy { it.lowercase() }
        .toList()
}

/**
 * A name without a dot is never treated as package-like; otherwise the decision is left to
 * PACKAGE_LIKE_FOLDER.
 */
fun looksLikeAndroidPackageName(name: String): Boolean {
    if (!name.contains('.')) return false
    return PACKAGE_LIKE_FOLDER.matches(name)
}

fun knownSystemStorageRoots(): List<String> {
    // listOfNotNull tolerates null platform constants. The caller lowercases every entry, so
    // spellings that differ only by case collapse to one ignored name.
    return listOfNotNull(
        Environment.DIRECTORY_ALARMS,
        Environment.DIRECTORY_DCIM,
        Environment.DIRECTORY_DOCUMENTS,
        Environment.DIRECTORY_DOWNLOADS,
        Environment.DIRECTORY_MOVIES,
        Environment.DIRECTORY_MUSIC,
        Environment.DIRECTORY_NOTIFICATIONS,
        Environment.DIRECTORY_PICTURES,
        Environment.DIRECTORY_PODCASTS,
        Environment.DIRECTORY_RINGTONES,
        "Alarms",
        "DCIM",
        "Documents",
        "Download",
        "Downloads",
        "Movies",
        "Music",
        "Notifications",
        "Pictures",
        "Podcasts",
        "Ringtones",
        "Audiobooks",
        "Recordings",
        "Android",
        "data",
        "",
        "",
        "",
        "",
        "Honor",
        "OPPO",
        "OnePlus",
        "vivo",
        "samsung",
        "Tencent",
        "tencent"
    )
}

/**
 * getExternalStorageDirectory is deprecated, hence the suppression.
 */
@Suppress("DEPRECATION")
fun visibleStorageRootNames(): List<String> {
    // A failing call or a missing root gives an empty list, and plain files at the top level are
    // left out.
    val root = runCatching { Environment.getExternalStorageDirectory() }.getOrNull() ?: return emptyList()
    if (!root.isDirectory) return emptyList()
    return root.listFiles()
        ?.asSequence()
        ?.filter { it.isDirectory }
        ?.map { it.name }
        ?.toList()
        .orEmpty()
}

/** 系统临时/运行时目录，不会是用户手动相册。*/
private val JUNK_PUBLIC_FOLDER_NAMES = setOf(
    "thumbnails", "thumbnail", "cache", "tmp", "temp", "recycle", "recycler",
    ".trashed", "lost+found", "appcache"
)

/**
 * This is an exact match on the trimmed, lowercased name, so "Cache" is junk but "MyCache" is not.
 */
fun isJunkPublicFolderName(name: String): Boolean =
    name.trim().lowercase() in JUNK_PUBLIC_FOLDER_NAMES

/** 公开媒体扫描根目录。*/
private val ALBUM_SCAN_ROOTS = listOf("DCIM", "Pictures", "Movies")

/** 纯规则：文件夹的直接子文件统计 + 是否已有保留的后代，决定它是否作为"相册"保留。*/
fun keepScannedPublicFolder(
    path: String,
    snapshot: PublicFolderFiles,
    hasKeptChild: Boolean
): Boolean {
    // Check order matters. A kept descendant or any photo or video keeps the folder even if its
    // name is junk, so "Pictures/cache" with one jpg stays while an empty "Pictures/cache" is
    // dropped. After that, unreadable folders and folders holding non-media files are dropped,
    // empty folders under a scan root are kept, and anything else depends on occupied.
    if (hasKeptChild) return true
    if (snapshot.photos > 0 || snapshot.videos > 0) return true
    if (isJunkPublicFolderName(path.trimEnd('/').substringAfterLast('/'))) return false
    if (!snapshot.readable) return false
    if (snapshot.others > 0) return false
    val first = path.trimEnd('/').substringBefore('/')
    if (ALBUM_SCAN_ROOTS.any { it.equals(first, ignoreCase = true) }) return true
    return !snapshot.occupied
}

/** 一次磁盘遍历得出的完整公开媒体文件夹树。 */
fun inspectPublicMediaFolderTree(type: MediaType, maxDepth: Int = 12): PublicMediaFolderTree {
    // kept maps each key to its stored path in insertion order. The walk is post-order, so
    // children are inserted before their parents.
    val kept = LinkedHashMap<String, String>()
    val files = LinkedHashMap<String, PublicFolderFiles>()
    allowedMediaRoots(type).forEach { root ->
        walkPublicMediaFolders(type, files, maxDepth, kept, "$root/", depth = 0)
    }
    // Extra top-level folders are judged alone, without recursion or a kept-child signal, and are
    // not filtered by depth.
    extraDiscoverableStorageRoots(type, visibleStorageRootNames()).forEach { first ->
        val path = storedFolderPath("$first/")
        val key = folderPathKey(path)
        // resolveDiskDirectory gives null for folders that are not present, so those names get no
        // snapshot.
        val dir = resolveDiskDirectory(path) ?: return@forEach
        val snapshot = directoryFileCounts(dir)
        files[key] = snapshot
        if (keepScannedPublicFolder(path, snapshot, hasKeptChild = false)) kept[key] = path
    }
    return PublicMediaFolderTree(kept.values.toList(), files)
}

private fun walkPublicMediaFolders(
    type: MediaType,
    files: LinkedHashMap<String, PublicFolderFiles>,
    maxDepth: Int,
    kept: LinkedHashMap<String, String>,
    path: String,
    depth: Int
): Boolean {
    // The return value tells the parent whether this folder was kept, which feeds its
    // hasKeptChild. Every visited folder gets a snapshot, even one that is not kept.
    val dir = resolvePublicMediaDirectory(path, type) ?: return false
    val snapshot = directoryFileCounts(dir)
    files[folderPathKey(path)] = snapshot
    // Depth starts at 0 on the root, so with the default of 12 a folder at depth 13 is judged from
    // its own files and its children are never listed.
    if (depth > maxDepth) {
        val keep = keepScannedPublicFolder(path, snapshot, hasKeptChild = false)
        if (keep && folderDepthOf(path) > 1) kept[folderPathKey(path)] =
            storedFolderPath(path)
        return keep
    }
    // A resolved path that is not a directory was already recorded as unreadable and is neither
    // kept nor descended into.
    if (!dir.isDirectory) return false
    var hasKeptChild = false
    dir.listFiles()
        ?.asSequence()
        ?.filter { it.isDirectory && !it.name.startsWith('.') }
        ?.forEach { child ->
            if (walkPublicMediaFolders(
                    type, files, maxDepth, kept, storedFolderPath("$path${child.name}/"), depth + 1
                )
            ) hasKeptChild = true
        }
    val keep = keepScannedPublicFolder(path, snapshot, hasKeptChild)
    // Requiring more than one segment keeps roots like "DCIM/" out of the list, but their result
    // is still returned.
    if (keep && folderDepthOf(path) > 1) kept[folderPathKey(path)] = storedFolderPath(path)
    return keep
}

/** 路径中非空段的数量（DCIM 算 1，DCIM/Phone 算 2，以此类推）。*/
private fun folderDepthOf(path: String): Int =
    path.trimEnd('/').split('/').count { it.isNotBlank() }

/** 枚举盘上真实存在的公开媒体文件夹层级。*/
fun listPublicMediaFolderTree(type: MediaType, maxDepth: Int = 12): List<String> {
    return inspectPublicMediaFolderTree(type, maxDepth).paths
}

/** 是否允许把一个已存在的媒体文件夹重命名为另一个。 */
fun canRenameFolderInPlace(oldRelativePath: String, newRelativePath: String): Boolean {
    val oldPath = storedFolderPath(oldRelativePath)
    val newPath = storedFolderPath(newRelativePath)
    if (oldPath.isBlank() || newPath.isBlank()) return false
    if (folderPathKey(oldPath) == folderPathKey(newPath)) return false

    val oldSegments = oldPath.trimEnd('/').split('/').filter { it.isNotBlank() }
    val newSegments = newPath.trimEnd('/').split('/').filter { it.isNotBlank() }
    if (oldSegments.size < 2 || newSegments.size < 2) return false
    if (oldSegments.size != newSegments.size) return false

    val oldParent = oldSegments.dropLast(1).map { it.lowercase() }
    val newParent = newSegments.dropLast(1).map { it.lowercase() }
    return oldParent == newParent
}

/** 只重命名磁盘末段文件夹，不移动内容。 */
fun renamePublicMediaFolder(
    folderPath: String,
    newBaseName: String,
    type: MediaType
): PublicFolderRenameResult {
    val oldRelativePath = folderPath
    // The new path swaps only the last segment, e.g. "DCIM/Trip/" with "Rome" gives "DCIM/Rome/".
    val newRelativePath = storedFolderPath(folderPath).trimEnd('/').substringBeforeLast('/', "") + "/$newBaseName/"
    if (!canRenameFolderInPlace(oldRelativePath, newRelativePath)) {
        return PublicFolderRenameResult.Rejected
    }
    // If the path is not under a media root, the raw external-storage path is tried next.
    val sourceDir = resolvePublicMediaDirectory(oldRelativePath, type)
        ?: resolveDiskDirectory(oldRelativePath)
        ?: return PublicFolderRenameResult.NotOnDisk
    if (!sourceDir.isDirectory) return PublicFolderRenameResult.NotOnDisk

    val newName = storedFolderPath(newRelativePath).trimEnd('/').substringAfterLast('/')
    val parent = sourceDir.parentFile ?: return PublicFolderRenameResult.Rejected
    val target = File(parent, newName)
    // When the target name already exists and both resolve to the same canonical folder, as a
    // case-only rename can, the result is Renamed. Otherwise it is NameTaken; a failed canonical
    // lookup counts as different.
    if (target.exists()) {
        val samePhysicalFolder = runCatching {
            sourceDir.canonicalPath == target.canonicalPath
        }.getOrDefault(false)
        return if (samePhysicalFolder) PublicFolderRenameResult.Renamed
        else PublicFolderRenameResult.NameTaken
    }

    // renameTo is tried first; if it returns false, Files.move is tried, and any exception it
    // throws becomes Failed.
    return if (sourceDir.renameTo(target)) {
        PublicFolderRenameResult.Renamed
    } else {
        runCatching {
            Files.move(sourceDir.toPath(), target.toPath())
            PublicFolderRenameResult.Renamed
        }.getOrDefault(PublicFolderRenameResult.Failed)
    }
}

/** 删除空文件夹；非空、不存在或无法解析的目录不删除。 */
fun deletePublicMediaFolderIfEmpty(
    relativePath: String,
    type: MediaType
): PublicFolderDeleteResult {
    // A path that resolves to nothing is Rejected, while one that resolves but is not a directory
    // is NotOnDisk.
    val dir = resolvePublicMediaDirectory(relativePath, type)
        ?: resolveDiskDirectory(relativePath)
        ?: return PublicFolderDeleteResult.Rejected
    if (!dir.isDirectory) return PublicFolderDeleteResult.NotOnDisk
    val children = dir.listFiles()
    // Deletion is attempted only when the listing succeeded and was empty. Hidden files count as
    // children here, unlike in directoryFileCounts.
    val deleted = children != null && children.isEmpty() && dir.delete()
    // isDirectory is passed as true because the line above has already returned otherwise.
    return publicFolderDeleteResult(true, children?.size, deleted)
}

/** 直接子项计数；只读取当前目录，不递归。 */
private fun directoryFileCounts(directory: File): PublicFolderFiles {
    // A missing folder or failed listing is marked unreadable, with every other field at its
    // default.
    if (!directory.isDirectory) return PublicFolderFiles(readable = false)
    val children = directory.listFiles() ?: return PublicFolderFiles(readable = false)
    var photos = 0
    var videos = 0
    var others = 0
    var directories = 0
    children.forEach { child ->
        if (child.isDirectory) {
            directories++
        } else {
            when (classifyPublicFileName(child.name)) {
                PublicFileKind.PHOTO -> photos++
                PublicFileKind.VIDEO -> videos++
                PublicFileKind.OTHER -> {
                    if (!isIgnorablePublicFileName(child.name)) others++
                }
            }
        }
    }
    // Arguments are positional: photos, videos, others, directories. readable keeps its default.
    return PublicFolderFiles(photos, videos, others, directories)
}

/** 把文件夹路径解析到真实磁盘目录；路径为空或目录不存在时返回 null。 */
private fun resolveDiskDirectory(relativePath: String): File? {
    val path = storedFolderPath(relativePath)
    if (path.isBlank()) return null
    val root = runCatching { Environment.getExternalStorageDirectory() }.getOrNull() ?: return null
    // The File is returned only if it is an existing directory.
    return File(root, path.trim('/')).takeIf { it.isDirectory }
}

private fun resolvePublicMediaDirectory(relativePath: String, type: MediaType): File? {
    val path = storedFolderPath(relativePath)
    if (path.isBlank()) return null
    val first = path.trimEnd('/').substringBefore('/')
    // This line only validates the root. publicMediaRootDir receives the original first segment
    // and matches case itself, so for a photo "Movies/x" is turned away here.
    allowedMediaRoots(type).firstOrNull { it.equals(first, ignoreCase = true) }
        ?: return null
    val rest = path.trimEnd('/').substringAfter('/', "").trim('/')
    val rootDir = publicMediaRootDir(first) ?: return null
    if (rest.isBlank()) return rootDir
    val nested = File(rootDir, rest)
    // The nested path is returned without checking that it exists; callers check isDirectory
    // themselves.
    return nested
}

private fun publicMediaRootDir(firstSegment: String): File? = when {
    firstSegment.equals("Pictures", ignoreCase = true) ->
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

    firstSegment.equals("DCIM", ignoreCase = true) ->
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

    firstSegment.equals("Movies", ignoreCase = true) ->
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)

    else -> null
}

/**
 * 将路径解析为媒体文件夹路径：首段是允许的媒体根时规范化；
 * 首段与已有路径的首段相同时原样保留；否则归入默认根。
 */
fun resolveMediaFolderPath(
    path: String,
    type: MediaType,
    existingRelativePaths: Collection<String> = emptyList()
): String {
    val cleanPath = storedFolderPath(path)
    // A blank input goes straight to normalization and yields the fallback root.
    if (cleanPath.isBlank()) return normalizeMediaTargetPath(path, type)
    val first = cleanPath.trimEnd('/').substringBefore('/')
    if (allowedMediaRoots(type).any { it.equals(first, ignoreCase = true) }) {
        return normalizeMediaTargetPath(cleanPath, type)
    }
    val existingFirst = existingRelativePaths
        .map { storedFolderPath(it).trimEnd('/').substringBefore('/') }
        .filter { it.isNotBlank() }
        .firstOrNull { it.equals(first, ignoreCase = true) }
    // An existing first segment lets the path stay outside the media roots here;
    // resolveWritableMediaFolderPath may still re-root it.
    if (existingFirst != null) return cleanPath
    return normalizeMediaTargetPath(cleanPath, type)
}

/** 解析为可写入的文件夹路径；不在允许的媒体根下时归入默认根。 */
fun resolveWritableMediaFolderPath(
    path: String,
    type: MediaType,
    existingRelativePaths: Collection<String> = emptyList()
): String {
    val resolved = resolveMediaFolderPath(path, type, existingRelativePaths)
    // This is the second gate: a path kept outside the allowed roots is nested under the fallback,
    // so a photo's "Screenshots/b/" becomes "Pictures/Screenshots/b/".
    return if (isAllowedMediaMovePath(resolved, type)) resolved
    else normalizeMediaTargetPath(resolved, type)
}

fun isAllowedMediaMovePath(targetPath: String, type: MediaType): Boolean {
    val clean = storedFolderPath(targetPath)
    val root = clean.trimEnd('/').substringBefore('/')
    // An empty first segment is never allowed.
    if (root.isBlank()) return false
    return allowedMediaRoots(type).any { it.equals(root, ignoreCase = true) }
}

/**
 * Android 11+ 为给定媒体创建写请求，返回供用户确认的 IntentSender；
 * 创建失败时取前一半重试。低版本或 uris 为空时返回 null。
 */
fun createMediaWriteSender(context: Context, uris: List<Uri>): IntentSender? {
    // createWriteRequest needs API 30, so older devices and empty lists get null.
    if (Build.VERSION.SDK_INT < 30 || uris.isEmpty()) return null
    val distinct = uris.distinct()
    return try {
        MediaStore.createWriteRequest(context.contentResolver, distinct).intentSender
    } catch (e: Exception) {
        AppLogger.log("MediaMove", "createWriteRequest 失败 ${distinct.size}${e.message}")
        // Each retry halves the list, and the returned sender then covers only that leading part:
        // 10 URIs try 5, then 2, then 1, then give null.
        if (distinct.size > 1) createMediaWriteSender(context, distinct.take((distinct.size / 2).coerceAtLeast(1)))
        else null
    }
}

/**
 * 把媒体的公开相对路径改为目标相册。
 * 不做字节复制，也不创建第二个 MediaStore 入口。
 */
suspend fun moveMediaItems(
    context: Context,
    items: List<MediaItem>,
    targetPath: String,
    existingRelativePaths: Collection<String> = emptyList()
): MediaMoveResult {
    // The first item's type drives target resolution, but each item is checked against its own
    // type later. An empty list falls back to PHOTO and moves nothing.
    val type = items.firstOrNull()?.type ?: MediaType.PHOTO
    // The selected items' current paths count as existing, so a target sharing their first segment
    // is not re-rooted by resolveMediaFolderPath.
    val normalized = resolveWritableMediaFolderPath(
        targetPath, type, existingRelativePaths + items.map { it.relativePath }
    )
    return updateMediaRelativePaths(context, items, "Categorize") { normalized }
}

/**
 * 文件夹改名：把旧前缀批量改为新前缀，保留文件夹内的子路径。
 * 只移动 MediaStore relative_path，不复制、不删除公开目录。
 */
suspend fun remapMediaFolders(
    context: Context,
    items: List<MediaItem>,
    source: String,
    target: String,
    sourceFolders: Collection<String> = emptyList()
): MediaMoveResult {
    val oldClean = storedFolderPath(source)
    val newClean = storedFolderPath(target)
    if (oldClean.isBlank() || newClean.isBlank()) {
        return MediaMoveResult(emptyList(), errorMessage = "目标目录无效")
    }
    return updateMediaRelativePaths(context, items, "FolderMove") { item ->
        val source = item.relativePath.ifEmpty { oldClean }
        storedFolderPath(replaceFolderPrefix(source, oldClean, newClean))
    }
}

fun mediaMoveRejectedMessage(targetPath: String): String {
    // The message shows the target's first segment, or the raw input if that segment is blank.
    val root = storedFolderPath(targetPath).trimEnd('/').substringBefore('/').ifBlank { targetPath }
    return "系统不允许把文件移到「$root」，只能选择 DCIM、Pictures 或 Movies 下的目录"
}

private suspend fun updateMediaRelativePaths(
    context: Context,
    items: List<MediaItem>,
    logTag: String,
    targetPathFor: (MediaItem) -> String
): MediaMoveResult = withContext(Dispatchers.IO) {
    val moved = mutableListOf<MediaItem>()
    val blocked = mutableListOf<MediaItem>()
    var sender: IntentSender? = null
    var rejectedBecause: String? = null
    // Each item gets its own target, passes the root gate, then has RELATIVE_PATH updated. moved
    // and blocked keep input order.
    for ((index, item) in items.withIndex()) {
        val targetPath = targetPathFor(item)
        if (!isAllowedMediaMovePath(targetPath, item.type)) {
            AppLogger.log(logTag, "拒绝不可写目标 $targetPath")
            blocked.add(item)
            // Only the first rejection's message is kept and reported.
            if (rejectedBecause == null) rejectedBecause = mediaMoveRejectedMessage(targetPath)
            continue
        }
        try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.RELATIVE_PATH, targetPath)
            }
            val changed = context.contentResolver.update(item.uri, values, null, null)
            // An update that changes zero rows counts as blocked without a message.
            if (changed > 0) {
                moved.add(item)
            } else {
                blocked.add(item)
            }
        } catch (e: SecurityException) {
            // Only on API 29 does a recoverable exception supply a sender for the caller to
            // launch; on other versions sender stays null.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q &&
                e is RecoverableSecurityException
            ) {
                sender = e.userAction.actionIntent.intentSender
            }
            // 当前项及其后的全部项都记为未移动，停止处理
            blocked.addAll(items.drop(index))
            break
        } catch (e: IllegalArgumentException) {
            // 记录原因后继续处理其余项
            AppLogger.log(logTag, "${item.type.name}, target=$targetPath, reason=${e.message}")
            blocked.add(item)
            if (rejectedBecause == null) rejectedBecause = mediaMoveRejectedMessage(targetPath)
        } catch (e: Exception) {
            AppLogger.log(logTag, "${e.javaClass.simpleName}: ${e.message}")
            // Any other failure returns at once. Items not yet processed appear in neither list,
            // and the exception message becomes the error.
            return@withContext MediaMoveResult(moved, null, blocked, e.message ?: e.javaClass.simpleName)
        }
    }
    AppLogger.log(logTag, "${moved.size}/${items.size} 项, blocked=${blocked.size}")
    MediaMoveResult(moved, sender, blocked, rejectedBecause)
}
