/*
 * Lists the organized-photo filter choices, each pairing a Chinese display label with an
 * OrganizeStatus, except ALL, which has none.
 */
package com.jalnetra.photo.ui.organized

import com.jalnetra.photo.domain.OrganizeStatus

internal enum class OrganizedFilter(val label: String, val status: OrganizeStatus?) {
    ALL("全部", null),
    KEEP("保留", OrganizeStatus.KEEP),
    DELETE("待删除", OrganizeStatus.DELETE),
    ALBUM("归纳", OrganizeStatus.ALBUM),
}
