package com.jalnetra.photo.domain

/** 大视频列表的排序方式。*/
enum class BigVideoSort { SIZE, DURATION, DATE }
