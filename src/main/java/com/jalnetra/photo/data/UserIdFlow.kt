/*
 * Presents an auth session flow as a flow of user ids: each collect call collects the source and
 * maps every session through UserIdCollector.
 */
package com.jalnetra.photo.data

import com.jalnetra.photo.data.auth.AuthSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class UserIdFlow(
    private val source: Flow<AuthSession?>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(UserIdCollector(collector))
    }
}
