package com.jalnetra.photo.domain

/** Display frame orientation (after EXIF rotation compensation), used by the frame-shape filter. */
enum class FrameShape { LANDSCAPE, PORTRAIT, SQUARE }
