package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem
import java.security.MessageDigest

/**
 * Signatures are sorted, so member order doesn't change the key, but any change in size or
 * modified time does.
 */
internal fun similarityReviewKey(group: List<MediaItem>): String =
    reviewSignatureDigest(group.map { "${it.uri}|${it.size}|${it.dateModified}" }.sorted().joinToString("\n"))

internal fun reviewSignatureDigest(signature: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(signature.toByteArray())
        .joinToString("") { "%02x".format(it) }
