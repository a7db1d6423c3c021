/*
 * Lists the features that need membership, each with a title and a message telling the user what
 * membership unlocks.
 */
package com.jalnetra.photo.data.auth

enum class MembershipFeature(
    val title: String,
    val message: String,
) {
    SIMILAR_PHOTO(
        title = "相似照片智能整理",
        message = "该功能为会员功能，开通会员后可查看大图、进行照片对比、标记和整理。"
    ),
    /**
     * Unlike the others, its title states the 20-item daily limit for non-members rather than
     * naming the feature.
     */
    DAILY_UNLIMITED(
        title = "非会员每天仅能整理20项",
        message = "照片、视频和截图合计每天可整理 20 项，升级会员后不限量。"
    ),
    CUSTOM_GESTURE(
        title = "自定义手势",
        message = "该功能为会员功能，开通会员后可自由设置上、下、左、右滑动操作。"
    ),
    VIDEO_COMPRESSION(
        title = "超大视频压缩",
        message = "该功能为会员功能，开通会员后可压缩单个或批量压缩超大视频。"
    ),
    ON_THIS_DAY(
        title = "往年今日",
        message = "该功能为会员功能，开通会员后可回看并整理往年的今日。"
    )
}
