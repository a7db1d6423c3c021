package com.jalnetra.photo.domain

/**
 * 整理流程上下文类型，用于完成后的文案展示。
 */
enum class OrganizeContextType {
    /** 按月份进入的整理。 */
    DATE,
    /** 从相簿/文件夹进入的整理。 */
    ALBUM,
    /** 其他范围的整理。 */
    OTHER,
}
