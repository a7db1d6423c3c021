/*
 * A user profile with membership level and expiry, plus a derived VIP check.
 */
package com.jalnetra.photo.data.auth

import java.time.Instant
import java.time.OffsetDateTime

data class AuthUser(
    val userId: String,
    val displayName: String,
    val avatarUrl: String?,
    val memberLevel: String,
    val memberExpireAt: String?,
) {
    val isVip: Boolean
        get() {
            if (!memberLevel.equals("VIP", ignoreCase = true)) return false
            // A VIP level with no expiry counts as lasting; an unparseable expiry counts as not
            // VIP.
            return memberExpireAt.isNullOrBlank() || runCatching {
                OffsetDateTime.parse(memberExpireAt).toInstant().isAfter(Instant.now())
            }.getOrDefault(false)
        }
}
