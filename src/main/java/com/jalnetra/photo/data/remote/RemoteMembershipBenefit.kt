/*
 * Describes one benefit as code, kind, title and description, all non-null strings.
 */
package com.jalnetra.photo.data.remote

data class RemoteMembershipBenefit(
    val code: String,
    val kind: String,
    val title: String,
    val description: String,
)
