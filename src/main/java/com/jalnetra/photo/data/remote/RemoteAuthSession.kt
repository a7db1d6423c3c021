/*
 * Pairs an access token and its expiry string with a RemoteAuthUser.
 */
package com.jalnetra.photo.data.remote

data class RemoteAuthSession(
    val accessToken: String,
    val expiresAt: String,
    val user: RemoteAuthUser,
)
