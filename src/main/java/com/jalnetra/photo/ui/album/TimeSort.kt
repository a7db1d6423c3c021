/*
 * Four time sort choices, each carrying its Chinese display label.
 */
package com.jalnetra.photo.ui.album

/** 按时间浏览的排序：年内月份 / 年份的方向。 */
internal enum class TimeSort(val label: String) {
    YEAR_DESC("年份 新→旧"), YEAR_ASC("年份 旧→新"),
    MONTH_DESC("月份 新→旧"), MONTH_ASC("月份 旧→新"),
}
