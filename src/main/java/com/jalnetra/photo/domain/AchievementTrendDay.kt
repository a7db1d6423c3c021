package com.jalnetra.photo.domain

import java.time.LocalDate

/** 单日的整理趋势数据。*/
data class AchievementTrendDay(val date: LocalDate, val organized: Long)
