/*
 * Passes each auth session on to a downstream collector as its user id, sending null when the
 * session or its user is absent.
 */
package com.jalnetra.photo.data

import com.jalnetra.photo.data.auth.AuthSession
import kotlinx.coroutines.flow.FlowCollector

internal class UserIdCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<AuthSession?> {
    override suspend fun emit(value: AuthSession?) {
        collector.emit(value?.user?.userId)
    }
}
