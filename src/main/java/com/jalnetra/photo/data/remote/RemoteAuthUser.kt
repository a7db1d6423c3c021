/*
 * Holds a user's id, display name and membership level; avatar and membership expiry may be null.
 */
package com.jalnetra.photo.data.remote

data class RemoteAuthUser(
    val userId: String,
    val displayName: String,
    val avatarUrl: String?,
    val memberLevel: String,
    val memberExpireAt: String?,
)
