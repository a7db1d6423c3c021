/*
 * Keeps the current sign-in session in a StateFlow and copies it into private shared preferences
 * so it survives restarts. initialize loads it from preferences at startup, save replaces it after
 * sign-in, and clear removes everything. updateMembership and updateProfile rewrite only the user
 * fields, both through persistUser. Each write goes to preferences first and then to the flow, and
 * the update methods do nothing while no session is loaded.
 */
package com.jalnetra.photo.data.auth

import android.content.Context
import com.jalnetra.photo.data.remote.RemoteAuthSession
import com.jalnetra.photo.data.remote.RemoteAuthUser
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AuthSessionStore {
    private const val PREFS = "auth_session"
    private val mutableSession = MutableStateFlow<AuthSession?>(null)
    /**
     * A read-only view for observers; every change goes through this object's methods.
     */
    val session: StateFlow<AuthSession?> = mutableSession

    fun initialize(context: Context) {
        val preferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = preferences.getString("access_token", null).orEmpty()
        val userId = preferences.getString("user_id", null).orEmpty()
        val expiresAt = preferences.getString("expires_at", "").orEmpty()
        // An expiry that is blank or cannot be parsed counts as not expired, so that session is
        // kept.
        val expired = runCatching {
            OffsetDateTime.parse(expiresAt).toInstant().isBefore(Instant.now())
        }.getOrDefault(false)
        // Only an expired session wipes the stored values; a missing token or user id just yields
        // no session.
        if (expired) preferences.edit().clear().apply()
        mutableSession.value = if (token.isBlank() || userId.isBlank() || expired) {
            null
        } else {
            AuthSession(
                accessToken = token,
                expiresAt = expiresAt,
                user = AuthUser(
                    userId = userId,
                    displayName = preferences.getString("display_name", "微信用户").orEmpty(),
                    avatarUrl = preferences.getString("avatar_url", null),
                    memberLevel = preferences.getString("member_level", "FREE").orEmpty(),
                    memberExpireAt = preferences.getString("member_expire_at", null),
                ),
            )
        }
    }

    fun save(context: Context, remote: RemoteAuthSession) {
        val session = AuthSession(
            accessToken = remote.accessToken,
            expiresAt = remote.expiresAt,
            user = AuthUser(
                userId = remote.user.userId,
                displayName = remote.user.displayName.ifBlank { "微信用户" },
                avatarUrl = remote.user.avatarUrl,
                memberLevel = remote.user.memberLevel.ifBlank { "FREE" },
                memberExpireAt = remote.user.memberExpireAt,
            ),
        )
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the flow below is not delayed by storage.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("access_token", session.accessToken)
            .putString("expires_at", session.expiresAt)
            .putString("user_id", session.user.userId)
            .putString("display_name", session.user.displayName)
            .putString("avatar_url", session.user.avatarUrl)
            .putString("member_level", session.user.memberLevel)
            .putString("member_expire_at", session.user.memberExpireAt)
            .apply()
        mutableSession.value = session
    }

    fun updateMembership(context: Context, memberLevel: String, memberExpireAt: String?) {
        // Ignored when signed out, so a late membership result cannot create a session.
        val current = mutableSession.value ?: return
        persistUser(context, current.user.copy(memberLevel = memberLevel, memberExpireAt = memberExpireAt))
    }

    fun updateProfile(context: Context, remote: RemoteAuthUser) {
        val current = mutableSession.value ?: return
        // A profile for a different user than the stored session is dropped, for example one that
        // arrives after switching accounts.
        if (current.user.userId != remote.userId) return
        persistUser(
            context,
            AuthUser(
                userId = remote.userId,
                displayName = remote.displayName.ifBlank { current.user.displayName },
                avatarUrl = remote.avatarUrl,
                memberLevel = remote.memberLevel.ifBlank { "FREE" },
                memberExpireAt = remote.memberExpireAt,
            ),
        )
    }

    /**
     * Rewrites only the user keys; the token and expiry stored by save are left as they are.
     */
    private fun persistUser(context: Context, user: AuthUser) {
        val current = mutableSession.value ?: return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("user_id", user.userId)
            .putString("display_name", user.displayName)
            .putString("avatar_url", user.avatarUrl)
            .putString("member_level", user.memberLevel)
            .putString("member_expire_at", user.memberExpireAt)
            .apply()
        mutableSession.value = current.copy(user = user)
    }

    fun clear(context: Context) {
        // Removes every key in this preferences file, the token included, then sets the session to
        // null to mark the user signed out.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        mutableSession.value = null
    }
}
