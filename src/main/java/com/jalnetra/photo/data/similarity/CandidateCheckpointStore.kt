/*
 * Persists a resumable candidate-pair scan as text: a fingerprint line, a processed-count line,
 * then one tab-separated pair per line. load only resumes when the stored fingerprint equals the
 * caller's, so changed input discards earlier progress. save writes a temp file and then replaces
 * the target, and clear removes both files.
 */
package com.jalnetra.photo.data.similarity

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

/**
 * 文件型候选扫描断点。两行头部（指纹 + 已处理数）+ 每对一行 `first<TAB>second`。
 */
class CandidateCheckpointStore(private val file: File) {
    data class Snapshot(
        val fingerprint: String,
        val processed: Int,
        val pairs: List<Pair<String, String>>
    ) {
        /**
         * LinkedHashSet keeps file order and collapses duplicate pairs into one entry.
         */
        fun pairSet(): MutableSet<Pair<String, String>> = LinkedHashSet<Pair<String, String>>(pairs.size).also { it.addAll(pairs) }
    }

    fun load(fingerprint: String): Snapshot? {
        // An empty fingerprint never resumes, even if a file exists.
        if (fingerprint.isEmpty() || !file.isFile) return null
        // Read failures are treated as no checkpoint rather than thrown.
        val lines = runCatching { file.readLines() }.getOrNull() ?: return null
        if (lines.size < 2) return null
        if (lines[0] != fingerprint) return null
        val processed = lines[1].toIntOrNull() ?: return null
        if (processed < 0) return null
        val tail = ArrayList<Pair<String, String>>(lines.size - 2)
        var i = 2
        while (i < lines.size) {
            val row = lines[i]
            val tab = row.indexOf('\t')
            // Only the first tab splits, so a row needs a non-empty first half and a non-empty
            // remainder: "a\tb" gives (a, b), while "\tb" and "a\t" are skipped silently.
            if (tab > 0 && tab != row.lastIndex) {
                tail.add(row.substring(0, tab) to row.substring(tab + 1))
            }
            i++
        }
        return Snapshot(fingerprint, processed, tail)
    }

    @Throws(IOException::class)
    fun save(fingerprint: String, processed: Int, pairs: Collection<Pair<String, String>>) {
        // With no parent directory, save returns without writing anything.
        val parent = file.parentFile ?: return
        if (!parent.exists()) parent.mkdirs()
        val tmp = File(parent, "${file.name}.tmp")
        BufferedWriter(OutputStreamWriter(FileOutputStream(tmp), Charsets.UTF_8), 8192).use { writer ->
            writer.append(fingerprint).append('\n')
            writer.append(processed.toString()).append('\n')
            for ((low, high) in pairs) {
                writer.append(low).append('\t').append(high).append('\n')
            }
        }
        // If the old file cannot be deleted, the temp file is discarded and the previous
        // checkpoint stays, with no exception thrown.
        if (file.exists() && !file.delete()) {
            tmp.delete()
            return
        }
        if (!tmp.renameTo(file)) {
            // rename 失败时降级为复制后删除
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    fun clear() {
        if (file.exists()) file.delete()
        // This also removes a temp file left behind by an interrupted save.
        File(file.parentFile, "${file.name}.tmp").takeIf { it.exists() }?.delete()
    }

    companion object {
        const val FILE_NAME = "similarity_candidate_checkpoint"
    }
}
