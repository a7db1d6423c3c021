/*
 * Maps API JSON objects to the remote auth and document models and adds small JSON and URL
 * helpers. Required fields use the get* methods, which throw JSONException when the value is
 * missing. Optional ones fall back to defaults or null.
 */
package com.jalnetra.photo.data.remote

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.authSession(): RemoteAuthSession = RemoteAuthSession(
    accessToken = getString("accessToken"),
    expiresAt = getString("expiresAt"),
    user = getJSONObject("user").authUser()
)

internal fun JSONObject.authUser(): RemoteAuthUser = RemoteAuthUser(
    userId = getString("userId"),
    displayName = optString("displayName", "微信用户"),
    avatarUrl = optStringOrNull("avatarUrl"),
    memberLevel = optString("memberLevel", "FREE"),
    memberExpireAt = optStringOrNull("memberExpireAt")
)

internal fun JSONObject.document(): RemoteDocument = RemoteDocument(
    id = getLong("id"),
    type = optString("type"),
    category = optStringOrNull("category"),
    title = optString("title"),
    summary = optStringOrNull("summary"),
    content = optStringOrNull("content"),
    version = optStringOrNull("version"),
    publishedAt = optStringOrNull("publishedAt")
)

internal fun JSONArray.documents(): List<RemoteDocument> = List(length()) { i -> getJSONObject(i).document() }

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else List(length()) { index -> getString(index) }

/**
 * Returns null for a missing key, JSON null or a blank value; for example, "  " yields null.
 */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).ifBlank { null }

/**
 * A missing or null key gives null. A value that is present but not numeric gives optInt's default
 * of 0.
 */
internal fun JSONObject.optIntOrNull(key: String): Int? =
    if (isNull(key)) null else optInt(key)

/**
 * Uses form encoding, so a space becomes "+" rather than "%20".
 */
internal fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
