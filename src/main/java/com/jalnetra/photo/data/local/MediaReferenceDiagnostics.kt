/*
 * Builds diagnostics for reference reconciliation: per-source counts, short salted hashes in place
 * of raw URIs, and a wrapper that turns failures into null.
 */
package com.jalnetra.photo.data.local

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

internal object MediaReferenceDiagnostics {

    /**
     * The salt is random per process, so the same URI hashes differently after a restart and
     * samples compare only within one process.
     */
    private val processSalt by lazy { UUID.randomUUID().toString() }

    /**
     * Rethrows CancellationException so coroutine cancellation still propagates; any other
     * Exception yields null.
     */
    inline fun <T> safely(block: () -> T): T? {
        return try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    fun sourceCounts(
        uris: Set<String>,
        active: Set<String>,
        pending: Set<String>,
        added: Set<String>,
        cleanup: Set<String>
    ): Map<String, Any> = mapOf(
        "referenceCount" to uris.size,
        "absentCount" to uris.count { it !in active },
        "pendingCount" to uris.count { it in pending },
        "addedCount" to uris.count { it in added },
        "cleanupCount" to uris.count { it in cleanup }
    )

    /**
     * Hashes at most the first three URIs in iteration order. Each hash is the first 8 bytes of
     * SHA-256 over salt and URI, giving 16 hex characters, and the hashes are comma-joined.
     */
    fun fingerprints(uris: Set<String>): String {
        if (uris.isEmpty()) return "none"
        val digest = MessageDigest.getInstance("SHA-256")
        return uris.asSequence()
            .take(3)
            .joinToString(",") { uri ->
                digest.digest("$processSalt:$uri".toByteArray(Charsets.UTF_8))
                    .take(8)
                    .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
            }
    }
}
