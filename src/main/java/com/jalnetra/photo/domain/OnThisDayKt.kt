/*
 * Lets a MediaItem be checked directly with OnThisDay date matching.
 */
@file:JvmName("OnThisDayKt")

package com.jalnetra.photo.domain

import java.time.LocalDate

fun MediaItem.isOnThisDay(now: LocalDate = LocalDate.now()): Boolean =
    OnThisDay.matchesItem(dateTaken, added, now)
