/*
 * Supplies a built-in list of membership benefits and a device cap to use in place of
 * server-provided ones, and fills the device count into benefit text. fallback writes the clamped
 * count straight into the device-limit policy text. interpolate applies the same clamp when it
 * substitutes a placeholder token.
 */
package com.jalnetra.photo.data.auth

import com.jalnetra.photo.data.remote.RemoteMembershipBenefit
import com.jalnetra.photo.data.remote.RemoteMembershipBenefits

object MembershipBenefitCatalog {
    const val KIND_FEATURE = "FEATURE"
    const val KIND_POLICY = "POLICY"
    const val DEFAULT_MAX_DEVICES = 3

    /**
     * Every entry uses KIND_FEATURE except the device-limit one, which uses KIND_POLICY; the items
     * keep the order listed here.
     */
    fun fallback(maxDevices: Int = DEFAULT_MAX_DEVICES): RemoteMembershipBenefits {
        // A zero or negative cap becomes 1, so fallback(0) advertises one device rather than an
        // impossible limit.
        val devices = maxDevices.coerceAtLeast(1)
        return RemoteMembershipBenefits(
            maxDevices = devices,
            items = listOf(
                RemoteMembershipBenefit(
                    "DAILY_UNLIMITED",
                    KIND_FEATURE,
                    "整理不限量",
                    "非会员每天 20 项，会员不限次数"
                ),
                RemoteMembershipBenefit(
                    "SIMILAR_PHOTO",
                    KIND_FEATURE,
                    "相似照片整理",
                    "可浏览分组；对比、标记、排除需会员"
                ),
                RemoteMembershipBenefit(
                    "VIDEO_COMPRESSION",
                    KIND_FEATURE,
                    "超大视频压缩",
                    "单条或批量压缩超大视频"
                ),
                RemoteMembershipBenefit(
                    "ON_THIS_DAY",
                    KIND_FEATURE,
                    "往年今日",
                    "回看并整理往年的今日"
                ),
                RemoteMembershipBenefit(
                    "CUSTOM_GESTURE",
                    KIND_FEATURE,
                    "自定义手势",
                    "自由设置上下左右滑动操作"
                ),
                RemoteMembershipBenefit(
                    "DEVICE_LIMIT",
                    KIND_POLICY,
                    "多设备登录",
                    "同一账号最多同时登录 $devices 台设备。超出后最早登录的设备会下线。"
                )
            )
        )
    }

    /**
     * Replaces every literal {maxDevices} token and returns text without it unchanged; maxDevices
     * of -2 is written as 1.
     */
    fun interpolate(text: String, maxDevices: Int): String =
        text.replace("{maxDevices}", maxDevices.coerceAtLeast(1).toString())
}
