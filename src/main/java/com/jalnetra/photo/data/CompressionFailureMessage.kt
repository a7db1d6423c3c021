/*
 * Turns a compression error into a user-facing message.
 */
package com.jalnetra.photo.data

import java.util.Collections
import java.util.IdentityHashMap

object CompressionFailureMessage {
    const val NO_OUTPUT = "视频压缩中断，原视频未改动。可保持 App 在前台后重新尝试。"

    fun forError(error: Throwable): String {
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        // The walk checks every cause once. An IllegalStateException reporting no output samples
        // at any depth yields NO_OUTPUT, and otherwise the top-level message or a generic fallback
        // is returned.
        while (current != null && seen.add(current)) {
            val message = current.message.orEmpty()
            if (current is IllegalStateException &&
                message.contains("no output sample written in the last", ignoreCase = true)
            ) return NO_OUTPUT
            current = current.cause
        }
        return error.message ?: "视频压缩失败"
    }
}
