/*
 * Masks media paths and media file names in log text line by line before it is sent. Each line
 * goes through the path pattern first, then the file-name pattern, then two more replacements.
 * Each step works on the previous step's output.
 */
package com.jalnetra.photo.data.diagnostics

import kotlin.text.Regex

/** 日志仅脱敏明显媒体名和个人信息。 */
object DiagnosticSanitizer {
    /**
     * A match must start at one of these folder names, followed by at least one separator and
     * segment. It ends at whitespace or a comma.
     */
    private val mediaPath = Regex("""(?i)((?:DCIM|Pictures|Movies|Download)(?:[/\\][^\s,]+)+)""")
    private val mediaFile = Regex("""(?i)([^\s/\\,]+)\.(jpg|jpeg|png|gif|webp|heic|heif|dng|mp4|mov|mkv|avi|3gp)""")
    private val phone = Regex("")
    private val email = Regex("")

    fun sanitizeLog(content: String): String = content.lineSequence().joinToString("\n") { line ->
        val pathSanitized = mediaPath.replace(line) { sanitizePath(it.value) }
        // Names already masked by the path step are masked again here, and this leaves them
        // unchanged.
        val fileSanitized = mediaFile.replace(pathSanitized) { match ->
            "${maskName(match.groupValues[1])}.${match.groupValues[2].lowercase()}"
        }
        email.replace(phone.replace(fileSanitized) {
            if (it.value.isEmpty()) it.value else "${it.value.take(3)}****${it.value.takeLast(4)}"
        }) {
            if (it.value.isEmpty()) return@replace it.value
            val parts = it.value.split('@', limit = 2)
            "${parts[0].take(2)}***@${parts[1]}"
        }
    }

    /**
     * Keeps the first segment (the folder name) and masks the others, keeping any extension. For
     * example, "DCIM/Camera/IMG_1234.jpg" becomes "DCIM/Ca***a/IM***4.jpg".
     */
    private fun sanitizePath(path: String): String {
        // Any backslash makes every separator a backslash on rejoin, so a mixed path comes back
        // uniform.
        val separator = if (path.contains('\\')) "\\" else "/"
        return path.split('/', '\\').mapIndexed { index, part ->
            if (index == 0 || part.isBlank()) return@mapIndexed part
            if (!part.contains('.')) return@mapIndexed maskName(part)
            "${maskName(part.substringBeforeLast('.'))}.${part.substringAfterLast('.')}"
        }.joinToString(separator)
    }

    /**
     * "photo" becomes "ph***o". Names of one or two characters keep at most their first character.
     */
    private fun maskName(value: String): String = when (value.length) {
        0 -> value
        1 -> "*"
        2 -> "${value.first()}*"
        else -> "${value.take(2)}***${value.takeLast(1)}"
    }
}
