/*
 * Lists the lifecycle states of a compression task.
 */
package com.jalnetra.photo.data

enum class CompressionTaskStatus {
    QUEUED,

    RUNNING,

    COMPLETE,

    FAILED,

    CANCELLED
}
