package com.jalnetra.photo.data.local

/** 成就汇总读取的流水行，即 [AchievementEvent]。 */
typealias AchievementNodeEntity = AchievementEvent
