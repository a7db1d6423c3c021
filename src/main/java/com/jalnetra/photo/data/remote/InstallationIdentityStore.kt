/*
 * Creates an install-scoped identity lazily in private shared preferences and returns the stored
 * values on later calls. On the first call it generates a random UUID and the current instant and
 * writes each with apply. deviceId is always the same value as installationId.
 */
package com.jalnetra.photo.data.remote

import android.content.Context

import java.time.Instant
import java.util.UUID

object InstallationIdentityStore {
    private const val PREFS = "installation_identity"

    fun get(context: Context): InstallationIdentity {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val installationId = sp.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("installation_id", it).apply()
        }
        // This records the time of the first call to get, in ISO-8601 form.
        val installedAt = sp.getString("installed_at", null) ?: Instant.now().toString().also {
            sp.edit().putString("installed_at", it).apply()
        }
        return InstallationIdentity(
            installationId = installationId,
            deviceId = installationId,
            installedAt = installedAt,
        )
    }
}
