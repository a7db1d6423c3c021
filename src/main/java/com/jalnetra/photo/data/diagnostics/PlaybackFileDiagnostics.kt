/*
 * Checks that a playback URI is local (content or file scheme), admits at most 16 requests per
 * 60-second window, and queues admitted ones on a channel. A single coroutine, started by the
 * first admitted call, drains that channel. For each request it probes size and readability
 * through collectPlaybackFileFacts and logs the result with the probe's duration. enqueue never
 * throws to its caller: it reports one of the status strings no_uri, non_local, rate_limited,
 * queued, queue_full or unavailable.
 */
package com.jalnetra.photo.data.diagnostics

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import com.jalnetra.photo.AppLogger
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Queues a content/file snapshot of a playback source for logging. Requests are rate-limited process-wide and
 * probed on a single IO worker.
 */
internal object PlaybackFileDiagnostics {
  private data class Request(val context: Context, val uri: Uri, val actionId: String)

  /**
   * With 8 requests pending, trySend fails at once, so enqueue never suspends.
   */
  private val requests = Channel<Request>(capacity = 8)
  private val started = AtomicBoolean()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * A value of -1 means no window has started yet; windowStart and windowCount are only touched
   * inside synchronized(this).
   */
  private var windowStart = -1L
  private var windowCount = 0

  fun enqueue(context: Context, uri: Uri?, actionId: String): String {
    if (uri == null) return "no_uri"
    if (uri.scheme != "content" && uri.scheme != "file") return "non_local"
    return try {
        synchronized(this) {
          val now = SystemClock.elapsedRealtime()
          // Example: if the window started at 10_000 ms and now is 70_000 ms, the difference
          // reaches 60_000 and a fresh window begins.
          if (windowStart < 0L || now - windowStart >= 60_000L) {
            windowStart = now
            windowCount = 0
          }
          // The 17th call in a window is refused; a slot counts even if trySend later reports
          // queue_full.
          if (windowCount >= 16) return "rate_limited"
          windowCount += 1
        }
        // compareAndSet lets only the first admitted caller launch the worker loop.
        if (started.compareAndSet(false, true)) {
          scope.launch {
            for (request in requests) {
              try {
                record(request)
              } catch (e: CancellationException) {
                throw e
              } catch (e: Exception) {
                // A failed probe must not stop the worker.
              } catch (e: OutOfMemoryError) {
                // A failed probe must not stop the worker.
              }
            }
          }
        }
        // The application context is queued rather than the caller's context.
        if (requests.trySend(Request(context.applicationContext, uri, actionId)).isSuccess) "queued"
        else "queue_full"
      } catch (e: Exception) {
        "unavailable"
      } catch (e: OutOfMemoryError) {
        "unavailable"
      }
  }

  private fun record(request: Request) {
    val start = SystemClock.elapsedRealtime()
    val resolver = request.context.contentResolver
    val facts =
      collectPlaybackFileFacts(
        querySize = {
          resolver.query(request.uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.SIZE)
            // Yields null when the cursor has no row, the column is missing or its value is null.
            if (cursor.moveToFirst() && index >= 0 && !cursor.isNull(index)) cursor.getLong(index) else null
          }
        },
        inspectSource = {
          resolver.openAssetFileDescriptor(request.uri, "r")?.use { descriptor ->
            val length = descriptor.length
            val stat = descriptor.parcelFileDescriptor.statSize
            // A read of -1 means the stream hit its end before any byte.
            val firstByte = descriptor.createInputStream().use { it.read() != -1 }
            PlaybackReadableFacts(length, stat, firstByte)
          } ?: throw IOException("No file descriptor")
        },
      )
    AppLogger.event(
      "VideoPlayer",
      "playback_file",
      "snapshot",
      request.actionId,
      facts + mapOf("media" to AppLogger.mediaKey(request.uri), "probeDurationMs" to SystemClock.elapsedRealtime() - start),
    )
  }
}
