/*
 * Five achievement categories, each pairing a short title with a section heading; STREAK and
 * SPECIAL use identical text for both.
 */
package com.jalnetra.photo.domain

enum class AchievementCategory(
    val title: String,
    val sectionTitle: String
) {
    ORGANIZE("整理", "整理成就"),
    ARCHIVE("归纳", "归纳成就"),
    RELEASE("删除大小", "空间成就"),
    STREAK("连续整理", "连续整理"),
    SPECIAL("特殊成就", "特殊成就")
}
