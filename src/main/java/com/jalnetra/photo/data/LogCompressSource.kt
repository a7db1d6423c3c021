/*
 * Passes the worker's application context, source URI and action id to
 * CompressionDiagnostics.source.
 */
package com.jalnetra.photo.data

import android.net.Uri

@Suppress("UndocumentedPublicFunction")
internal fun VideoCompressionWorker.logCompressSource(sourceUri: Uri, actionId: String) {
    CompressionDiagnostics.source(applicationContext, sourceUri, actionId)
}
