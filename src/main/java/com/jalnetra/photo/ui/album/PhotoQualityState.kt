package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState

/**
 * Read/write helpers for the quality check's state holders; each only gets or sets the value.
 * Reading inside composition subscribes the caller to that state.
 */
fun isRequested(data: MutableState<Boolean>): Boolean = data.value

fun setRequested(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun isForceRebuild(data: MutableState<Boolean>): Boolean = data.value

fun setForceRebuild(data: MutableState<Boolean>, value: Boolean) { data.value = value }

fun setFailure(data: MutableState<String?>, value: String?) { data.value = value }
