/*
 * Prepares a stack trace for transport as percent-encoded chunks and records how much of it was
 * kept. The text is cut to a character limit, encoded as UTF-8, split into 80-byte pieces and
 * returned with both lengths.
 */
package com.jalnetra.photo.data.diagnostics

/** 按字符截断堆栈（不拆开代理对），再把 UTF-8 字节按每 80 字节一段做百分号编码。 */
data class DiagnosticStackChunks(
    val originalLength: Int,
    val retainedLength: Int,
    val parts: List<String>,
) {
    /**
     * Both lengths count UTF-16 chars, not bytes.
     */
    val truncated: Boolean get() = retainedLength < originalLength
}

fun diagnosticStackChunks(text: String, maxChars: Int = 24000): DiagnosticStackChunks {
    require(maxChars >= 0)
    var retainedLength = minOf(text.length, maxChars)
    // If the cut falls inside a surrogate pair, it steps back one char. With maxChars 5 and a pair
    // at indices 4–5, four chars are kept.
    if (
        retainedLength in 1..<text.length &&
        text[retainedLength - 1].isHighSurrogate() &&
        text[retainedLength].isLowSurrogate()
    ) {
        retainedLength--
    }
    val retained = text.substring(0, retainedLength)
    // A multi-byte character can span two chunks, so the parts must be joined before decoding.
    // Each part is at most 240 characters.
    val encoded = retained.toByteArray().asList().chunked(80).map { line ->
        buildString(line.size * 3) {
            line.forEach { byte ->
                append('%')
                // Writes the high nibble and then the low one, so byte 0xE4 becomes "%E4".
                append("0123456789ABCDEF"[(byte.toInt() and 0xff) ushr 4])
                append("0123456789ABCDEF"[byte.toInt() and 0x0f])
            }
        }
    }
    return DiagnosticStackChunks(
        originalLength = text.length,
        retainedLength = retainedLength,
        parts = encoded,
    )
}
