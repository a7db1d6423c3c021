/*
 * Decides whether a stored candidate queue must be discarded. It is reused only when this is not a
 * plain full rebuild, the fingerprint matches and processed lies in 0..total; anything else
 * resets, including a null processed.
 */
package com.jalnetra.photo.data.similarity

internal object CandidateQueueResumePolicy {

    fun shouldReset(
        fullRebuild: Boolean,
        resuming: Boolean,
        previousFingerprint: String?,
        fingerprint: String,
        processed: Int?,
        total: Int,
    ): Boolean {
        // 非全量重建或正在恢复时，指纹一致且进度在有效范围内才沿用已有队列。
        if (!fullRebuild || resuming) {
            if (previousFingerprint == fingerprint && processed != null && processed in 0..total) {
                return false
            }
        }
        return true
    }
}
