/*
 * A closed set of scopes an organize job can run over, each with a display label; Fixed and Random
 * hold explicit URI strings, while Month and Folder hold a year-month or a relative path.
 */
package com.jalnetra.photo.domain

/** 整理任务的作用域。 */
sealed interface OrganizeScope {
    /**
     * Every variant must supply this label.
     */
    val label: String

    /** 固定媒体集合。 */
    data class Fixed(override val label: String, val uris: Set<String>) : OrganizeScope

    /** 按月整理。 */
    data class Month(val year: Int, val month: Int, override val label: String) : OrganizeScope

    /** 按文件夹整理。 */
    data class Folder(val relativePath: String, override val label: String) : OrganizeScope

    /** 随机抽取的照片集合。 */
    data class Random(override val label: String, val uris: Set<String>) : OrganizeScope
}
