/*
 * Holds a signed-in session: the access token, its expiry text, and the user.
 */
package com.jalnetra.photo.data.auth

data class AuthSession(
    val accessToken: String,
    val expiresAt: String,
    val user: AuthUser,
)
