/*
 * Adds one lazy-list item showing the account hero; a tap opens login when there is no session and
 * membership when there is one.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.jalnetra.photo.data.auth.AuthSession

internal fun LazyListScope.AccountHeroItem(
    authSession: State<AuthSession?>,
    onOpenLogin: () -> Unit,
    onOpenMembership: () -> Unit,
) {
    item {
        // The session is read once per composition, so the click handler branches on that same
        // snapshot.
        val session = authSession.value
        AccountHero(session?.user) {
            if (session == null) onOpenLogin() else onOpenMembership()
        }
    }
}
