/*
 * Formats a diagnostic event into key=value log lines of about 260 characters. Long field lists
 * are split into continuation lines that repeat the action, actionId and record, so each line can
 * be matched to its event.
 */
package com.jalnetra.photo.data.similarity

object SimilarityLogLines {
    /**
     * Collapses each whitespace run into one underscore so a value stays a single token, then
     * truncates it to 100 characters.
     */
    private fun encode(value: Any?): String =
        value.toString().replace(Regex("\\s+"), "_").take(100)

    fun format(
        action: String,
        phase: String?,
        actionId: String?,
        fields: Map<String, Any?>,
    ): List<String> {
        val header = buildString {
            append("event=").append(action)
            phase?.let { append(" phase=").append(encode(it)) }
            actionId?.let { append(" actionId=").append(encode(it)) }
            fields["record"]?.let { append(" record=").append(encode(it)) }
        }
        val lines = ArrayList<String>()
        var current = header
        fields.forEach { (key, fieldValue) ->
            if (key == "record") return@forEach
            val next = current + " " + key + "=" + encode(fieldValue)
            // A line holding only its header always takes the next field, so a single long field
            // can still exceed 260. Continuations are numbered from part=2.
            if (next.length > 260 && current != header) {
                lines += current
                current = "event=diagnostic_detail source=$action" +
                    (actionId?.let { " actionId=${encode(it)}" }.orEmpty()) +
                    (fields["record"]?.let { " record=${encode(it)}" }.orEmpty()) +
                    " part=${lines.size + 1}"
            }
            current += " $key=${encode(fieldValue)}"
        }
        lines += current
        return lines
    }
}
