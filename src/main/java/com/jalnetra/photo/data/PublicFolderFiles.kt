/*
 * Counts the files directly inside one folder; a folder with zero files but some child directories
 * is occupied yet has no files.
 */
package com.jalnetra.photo.data

/** 一个公共目录下直接包含的已扫描文件数量。 */
data class PublicFolderFiles(
    val photos: Int = 0,
    val videos: Int = 0,
    val others: Int = 0,
    val childDirectories: Int = 0,
    val readable: Boolean = true
) {
    val hasFiles: Boolean get() = photos + videos + others > 0

    /** 目录里有文件，或仍有任何子目录时，视为被占用。 */
    val occupied: Boolean get() = hasFiles || childDirectories > 0
}
