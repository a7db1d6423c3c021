/*
 * Holds one document record; every field except id, type and title is nullable.
 */
package com.jalnetra.photo.data.remote

data class RemoteDocument(
    val id: Long,
    val type: String,
    val category: String?,
    val title: String,
    val summary: String?,
    val content: String?,
    val version: String?,
    val publishedAt: String?,
)
