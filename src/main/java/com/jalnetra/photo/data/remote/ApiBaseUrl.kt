package com.jalnetra.photo.data.remote

import com.jalnetra.photo.BuildConfig

/**
 * The API base, ending in "/". The system property photo.api.baseUrl, when set, takes the place of
 * BuildConfig's (to point the app at a server on this machine).
 */
internal fun apiBaseUrl(): String =
    System.getProperty("photo.api.baseUrl")?.takeIf { it.isNotBlank() } ?: BuildConfig.PHOTO_API_BASE_URL
