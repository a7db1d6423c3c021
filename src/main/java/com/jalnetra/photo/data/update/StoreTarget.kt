package com.jalnetra.photo.data.update

/** 应用商店跳转目标。URI 可以是应用特定协议，也可以是通用市场协议；packageName 只在渠道明确时限定候选应用。 */
data class StoreTarget(
    val uri: String,
    val packageName: String? = null,
)
