/*
 * Thirteen plain constants naming profile sub-pages, carrying no fields or behavior.
 */
package com.jalnetra.photo.ui.profile

enum class ProfileSubPage {
    LOGIN,
    MEMBERSHIP,
    UPDATE_LOG,
    HELP,
    PRIVACY,
    FEEDBACK,
    TERMS,
    CHILD_PRIVACY,
    MORE,
    /** 主题与外观 */
    THEME,
    /** 活动与任务 */
    ACTIVITY,
    /** 公告列表 */
    ANNOUNCEMENTS,
    /** 单条公告详情 */
    ANNOUNCEMENT
}
