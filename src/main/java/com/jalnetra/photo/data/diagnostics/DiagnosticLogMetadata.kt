/*
 * Works out which app version and version code wrote a diagnostic log, so that an upload can be
 * labelled with the log's source build. resolve checks the log against a fixed order of patterns
 * and returns on the first match. With no match it falls back to the current build, except for the
 * "recovered" session. The other methods read the resulting pair and fill gaps from the current
 * build only where that build is known to be the same.
 */
package com.jalnetra.photo.data.diagnostics

import kotlin.collections.getOrNull
import kotlin.text.Regex
import kotlin.text.toIntOrNull

data class DiagnosticLogMetadata(
    val sourceAppVersion: String?,
    val sourceVersionCode: Int?
) {
    fun uploadAppVersion(currentAppVersion: String): String = sourceAppVersion ?: currentAppVersion

    fun uploadVersionCode(currentAppVersion: String, currentVersionCode: Int): Int? {
        // The current code is borrowed only when the source version is unknown or equals the
        // running one. For example, a source of 1.2 against a current 1.3 with no source code
        // gives null, not a wrong code.
        return sourceVersionCode ?: currentVersionCode.takeIf { sourceAppVersion == null || sourceAppVersion == currentAppVersion }
    }

    companion object {
        private val appStart =
            Regex("""App:\s*启动\s*·\s*version=([^\s]+)(?:\s+versionCode=(\d+))?""")
        private val installState = Regex("""currentVersion=([^\s]+)\s+versionCode=(\d+)""")
        private val crashVersion = Regex("")

        fun resolve(
            log: String,
            sessionId: String,
            currentAppVersion: String,
            currentVersionCode: Int
        ): DiagnosticLogMetadata {
            appStart.find(log)?.let { match ->
                val version = match.groupValues[1]
                val code = match.groupValues.getOrNull(2)?.toIntOrNull()
                    ?: currentVersionCode.takeIf { version == currentAppVersion }
                return DiagnosticLogMetadata(version, code)
            }
            crashVersion.find(log)?.takeIf { it.value.isNotEmpty() }?.let { match ->
                return DiagnosticLogMetadata(
                    match.groupValues[1],
                    match.groupValues.getOrNull(2)?.toIntOrNull()
                )
            }
            installState.find(log)?.let { match ->
                return DiagnosticLogMetadata(match.groupValues[1], match.groupValues[2].toIntOrNull())
            }
            // A recovered session cannot be tied to a build, so it gets no version at all. Any
            // other session is treated as the running build.
            return if (sessionId == "recovered") {
                DiagnosticLogMetadata(sourceAppVersion = null, sourceVersionCode = null)
            } else {
                DiagnosticLogMetadata(currentAppVersion, currentVersionCode)
            }
        }

        /**
         * Returns null when the version is unknown. Otherwise it gives "1.4 (52)", or just "1.4"
         * when there is no code.
         */
        fun crashHeaderLine(metadata: DiagnosticLogMetadata): String? {
            val version = metadata.sourceAppVersion ?: return null
            val code = metadata.sourceVersionCode
            return buildString {
                append(version)
                if (code != null) append(" (").append(code).append(")")
            }
        }
    }
}
