package com.jalnetra.photo.data

/** 公共媒体目录树：目录路径列表，以及各目录的文件统计。 */
data class PublicMediaFolderTree(
    val paths: List<String>,
    val files: Map<String, PublicFolderFiles>
)
