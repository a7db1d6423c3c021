/*
 * Writes crash reports through a temporary file and finds the newest readable, non-blank report in
 * a directory. reports lists .txt files newest first, and readLatest walks that list. Unreadable
 * files and blank files are passed to onInvalid, whose Boolean says whether the file was renamed
 * aside.
 */
package com.jalnetra.photo.data.diagnostics

import java.io.File
import java.io.IOException
import java.util.UUID

object CrashReportFiles {
    @Throws(IOException::class)
    fun writeAtomically(target: File, write: (File) -> Unit) {
        // The UUID suffix gives each write its own temporary file.
        val temporary = File(target.parentFile, "${target.name}.${UUID.randomUUID()}.tmp")
        try {
            write(temporary)
            if (temporary.length() == 0L) throw IOException("Empty crash report")
            if (!temporary.renameTo(target)) throw IOException("Cannot publish crash report")
        } finally {
            // After a successful rename this delete finds nothing; on failure it removes the
            // partial temporary file.
            temporary.delete()
        }
    }

    /**
     * A missing directory yields an empty list, because listFiles returns null.
     */
    fun reports(directory: File): List<File> =
        directory.listFiles().orEmpty()
            .filter { it.isFile && it.extension == "txt" }
            .sortedByDescending { it.lastModified() }

    fun readLatest(
        files: List<File>,
        onInvalid: (File, String, Boolean) -> Unit
    ): String? = files.firstNotNullOfOrNull { file ->
        val text = try {
            file.readText()
        } catch (e: IOException) {
            onInvalid(file, e.javaClass.simpleName, false)
            return@firstNotNullOfOrNull null
        } catch (e: SecurityException) {
            onInvalid(file, e.javaClass.simpleName, false)
            return@firstNotNullOfOrNull null
        }
        when {
            text.isNotBlank() -> text
            else -> {
                // Blank report: move it aside and try the next one.
                quarantineBlank(file, onInvalid)
                null
            }
        }
    }

    fun quarantineBlank(file: File, onInvalid: (File, String, Boolean) -> Unit) {
        // If the rename fails, the blank file stays in place and onInvalid receives the original
        // file with false.
        val invalid = File(file.parentFile, "${file.name}.${UUID.randomUUID()}.invalid")
        val quarantined = file.renameTo(invalid)
        onInvalid(if (quarantined) invalid else file, "blank", quarantined)
    }
}
