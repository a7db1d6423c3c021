package com.jalnetra.photo.data

internal object CompressionForegroundPolicy {
    const val WAITING_MESSAGE = "等待返回应用后继续压缩"

    /**
     * Matches by class name, so the exception class is never referenced directly. At most 8 links
     * of the cause chain are checked.
     */
    fun isStartRestricted(error: Throwable): Boolean {
        var current: Throwable? = error
        repeat(8) {
            if (current?.javaClass?.name == "android.app.ForegroundServiceStartNotAllowedException") return true
            // A throwable that is its own cause ends the chain.
            current = current?.cause?.takeIf { it !== current }
        }
        return false
    }
}
