package com.jalnetra.photo.domain

/** Status-dimension value. DELETE is not one of them; deleted items never match a filter. */
enum class FilterStatus { PENDING, KEEP, ALBUM }
