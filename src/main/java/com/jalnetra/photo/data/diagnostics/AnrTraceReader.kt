/*
 * Reads an ANR thread dump from a caller-supplied stream as UTF-8 text capped at MAX_BYTES. A
 * missing stream, blank output or any exception is turned into a short status message instead of
 * being thrown.
 */
package com.jalnetra.photo.data.diagnostics

import java.io.ByteArrayOutputStream
import java.io.InputStream

object AnrTraceReader {
    const val MAX_BYTES = 128 * 1024

    fun read(open: () -> InputStream?): String {
        return try {
            val input = open() ?: return "系统未提供ANR线程堆栈（可能已清理或设备不支持）"
            input.use {
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (output.size() < MAX_BYTES) {
                    // Each read is limited to the space left, so output never grows past 128 KiB.
                    val count = it.read(buffer, 0, minOf(buffer.size, MAX_BYTES - output.size()))
                    if (count <= 0) break
                    output.write(buffer, 0, count)
                }
                // Filling the cap exactly counts as truncation only if one more byte can still be
                // read.
                val truncated = output.size() == MAX_BYTES && it.read() != -1
                val text = output.toString(Charsets.UTF_8.name())
                if (text.isBlank()) {
                    "系统返回空ANR线程堆栈"
                } else {
                    text + if (truncated) "\n[堆栈超过${MAX_BYTES / 1024}KiB，已截断]" else ""
                }
            }
        } catch (e: Exception) {
            "ANR线程堆栈读取失败：${e.javaClass.simpleName}"
        }
    }
}
