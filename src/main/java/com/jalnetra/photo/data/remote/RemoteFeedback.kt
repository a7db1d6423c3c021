/*
 * Holds one feedback entry with its status; contact, reply and both timestamps may be null.
 */
package com.jalnetra.photo.data.remote

data class RemoteFeedback(
    val id: String,
    val type: String,
    val content: String,
    val contact: String?,
    val status: String,
    val reply: String?,
    val createdAt: String?,
    val repliedAt: String?,
)
