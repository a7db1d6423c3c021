/*
 * Writes compression diagnostics to AppLogger under the "Compression" category, keyed by the
 * caller's action id. source reads the input's track formats with MediaExtractor, result copies
 * selected public fields of a Media3 ExportResult by reflection, and failure logs each cause of an
 * error and then the redacted stack trace in numbered parts. result and failure swallow their own
 * errors, and source catches exceptions and hands them to failure with stage "source_metadata".
 */
package com.jalnetra.photo.data

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.media3.transformer.ExportResult
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.diagnostics.DiagnosticSanitizer
import com.jalnetra.photo.data.diagnostics.diagnosticStackChunks
import java.util.Collections
import java.util.IdentityHashMap

internal object CompressionDiagnostics {
    fun source(context: Context, uri: Uri, actionId: String) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            AppLogger.event(
                "Compression", "source_tracks", "snapshot", actionId,
                mapOf("trackCount" to extractor.trackCount, "mediaKey" to AppLogger.mediaKey(uri)),
            )
            repeat(extractor.trackCount) { index ->
                val format = extractor.getTrackFormat(index)
                // Only keys that the format actually contains are logged, so a video track and an
                // audio track produce different field sets.
                val keys = listOf(
                    "mime", "width", "height", "rotation-degrees", "frame-rate", "bitrate", "durationUs",
                    "sample-rate", "channel-count", "color-standard", "color-transfer", "color-range", "profile", "level",
                )
                val fields = linkedMapOf<String, Any?>("track" to index)
                keys.forEach { key ->
                    // Numeric keys may be stored as long, int or float depending on the source.
                    if (format.containsKey(key)) fields[key] = when (key) {
                        "mime" -> runCatching { format.getString(key) }.getOrNull()
                        else -> runCatching { format.getLong(key) }.getOrNull()
                            ?: runCatching { format.getInteger(key) }.getOrNull()
                            ?: runCatching { format.getFloat(key) }.getOrNull()
                    }
                }
                // A transfer of HLG or ST2084 marks the track as HDR. A missing key, or a key
                // whose reads all failed, gives "unknown", and any other transfer gives "false".
                val transfer = (fields["color-transfer"] as? Number)?.toInt()
                fields["hdr"] = when (transfer) {
                    MediaFormat.COLOR_TRANSFER_HLG, MediaFormat.COLOR_TRANSFER_ST2084 -> "true"
                    null -> "unknown"
                    else -> "false"
                }
                fields["hdrStaticInfo"] = format.containsKey("hdr-static-info")
                AppLogger.event("Compression", "source_track", "snapshot", actionId, fields)
            }
        } catch (error: Exception) {
            failure(actionId, "source_metadata", error)
        } finally {
            // Release runs inside runCatching so that a release failure cannot escape from finally
            // or replace the outcome already logged.
            runCatching { extractor.release() }
        }
    }

    fun result(actionId: String, phase: String, result: ExportResult) {
        runCatching {
            val keys = setOf(
                "videoEncoderName", "audioEncoderName", "width", "height", "averageVideoBitrate",
                "averageAudioBitrate", "videoFrameCount", "durationMs", "fileSizeBytes", "channelCount",
                "sampleRate", "videoConversionProcess", "audioConversionProcess",
            )
            // javaClass.fields lists only public fields, including inherited ones. Names outside
            // keys are dropped, and a missing name is simply absent. A reflection failure drops
            // the whole event because the block runs inside runCatching.
            val fields = result.javaClass.fields
                .filter { it.name in keys }
                .associate { it.name to it.get(result) }
            AppLogger.event("Compression", "encoder_result", phase, actionId, fields)
        }
    }

    fun failure(actionId: String, stage: String, error: Throwable) {
        runCatching {
            // The identity set stops the walk at any throwable already visited, so a self-caused
            // or cyclic chain ends. The depth cap limits one error to 16 cause events, and depth 0
            // is the top error.
            val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
            var current: Throwable? = error
            var depth = 0
            while (current != null && seen.add(current) && depth < 16) {
                val fields = linkedMapOf<String, Any?>(
                    "stage" to stage,
                    "depth" to depth,
                    "type" to current::class.java.name,
                    "message" to redact(current.message.orEmpty()),
                )
                if (current is MediaCodec.CodecException) {
                    fields["codecErrorCode"] = current.errorCode
                    fields["codecDiagnostic"] = current.diagnosticInfo
                    fields["recoverable"] = current.isRecoverable
                    fields["transient"] = current.isTransient
                }
                AppLogger.event("Compression", "error_cause", "failure", actionId, fields)
                current = current.cause
                depth += 1
            }
            // Kotlin's stackTraceToString includes the "Caused by" sections, so one trace covers
            // the whole chain. Paths and URIs are redacted before sanitizing and splitting.
            val parts = diagnosticStackChunks(DiagnosticSanitizer.sanitizeLog(redact(error.stackTraceToString())))
            // One id is shared by every part so that a reader can join the chunks in part order.
            val stackTraceId = AppLogger.newActionId("err")
            parts.parts.forEachIndexed { index, data ->
                AppLogger.event(
                    "Compression", "error_stack", "failure", actionId,
                    mapOf(
                        "stage" to stage,
                        "errorId" to stackTraceId,
                        "part" to index,
                        "parts" to parts.parts.size,
                        "encoding" to "percent-utf8",
                        "originalLength" to parts.originalLength,
                        "retainedLength" to parts.retainedLength,
                        "truncated" to parts.truncated,
                        "stack" to data,
                    ),
                )
            }
        }
    }

    private fun redact(value: String): String =
        value.replace(Regex("(?:content|file)://[^\\s]+"), "[media-uri]")
            .replace(Regex("/(?:storage|sdcard|data)/[^\\s]+"), "[local-path]")
}
