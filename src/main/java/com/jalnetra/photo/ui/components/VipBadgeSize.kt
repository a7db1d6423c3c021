package com.jalnetra.photo.ui.components

/** "VIP" 标识尺寸 */
enum class VipBadgeSize { Tiny, Regular }
