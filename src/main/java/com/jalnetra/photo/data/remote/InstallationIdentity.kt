/*
 * Identifiers for one app install, plus the install time stored as text.
 */
package com.jalnetra.photo.data.remote

data class InstallationIdentity(
    val installationId: String,
    val deviceId: String,
    val installedAt: String,
)
