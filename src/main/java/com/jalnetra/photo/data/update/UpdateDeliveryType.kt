/*
 * Maps the version service's delivery string to an enum: null or blank means DIRECT_APK, names
 * match case-insensitively after trimming, and any other value throws.
 */
package com.jalnetra.photo.data.update

/**
 * 应用更新投递方式。
 */
enum class UpdateDeliveryType {
    /** 直接下载 APK 安装。 */
    DIRECT_APK,
    /** 跳转应用商店更新。 */
    STORE;

    companion object {
        /** 空值按直接下载处理；未知值抛出异常。 */
        fun fromApi(value: String?): UpdateDeliveryType {
            if (value.isNullOrBlank()) {
                return DIRECT_APK
            }
            return entries.firstOrNull { type -> type.name.equals(value.trim(), ignoreCase = true) }
                ?: throw IllegalArgumentException("版本服务返回了未知更新方式：$value")
        }
    }
}
