/*
 * Holds the output folder paths and a check for whether a compressed video came out no smaller
 * than its source.
 */
package com.jalnetra.photo.data

object VideoCompressionOutput {
    const val RELEASE_FOLDER = "Movies/轻相册/"
    const val DEBUG_FOLDER = "Movies/轻相册 Debug/"
    const val NOT_SMALLER_MESSAGE = "视频已经够小，未替换原片"

    fun getRelativePath(): String {
        return RELEASE_FOLDER
    }

    /**
     * True only when both sizes are positive and the output is at least the source, e.g. 120 vs
     * 100 bytes.
     */
    fun keptOriginal(outputBytes: Long, sourceBytes: Long): Boolean {
        return outputBytes > 0L && sourceBytes > 0L && outputBytes >= sourceBytes
    }
}
