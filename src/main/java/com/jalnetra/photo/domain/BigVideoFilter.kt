package com.jalnetra.photo.domain

/** 大视频页的状态筛选。*/
enum class BigVideoFilter { ALL, UNPROCESSED, COMPRESSING, COMPLETE, PENDING_DELETE }
