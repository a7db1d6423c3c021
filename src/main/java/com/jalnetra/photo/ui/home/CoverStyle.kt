package com.jalnetra.photo.ui.home

/** 封面组合风格：单张、成对、条带 */
enum class CoverStyle { SINGLE, PAIR, STRIP }
