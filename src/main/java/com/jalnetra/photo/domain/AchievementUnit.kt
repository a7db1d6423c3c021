package com.jalnetra.photo.domain

/** 累计成绩的单位。*/
enum class AchievementUnit { COUNT, BYTES, DAYS }
