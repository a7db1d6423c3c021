/*
 * Deletes a task's compressed output and passes the compressor's Boolean result to the callback.
 */
package com.jalnetra.photo.ui.home

private suspend fun MediaViewModel.deleteCompressedVideo(taskId: String, onResult: (Boolean) -> Unit) {
    onResult(videoCompressor.deleteCompressedOutput(taskId))
}
