/*
 * Sends one API request and unwraps the server's JSON envelope. The call succeeds only if the
 * status is 2xx, the body parses as a JSON object and its "code" equals "OK"; it then returns the
 * "data" field, or JSONObject.NULL when that field is absent. Success and failure are both logged
 * with endpoint, method, status and duration, and the connection is disconnected in every case.
 */
package com.jalnetra.photo.data.remote

import com.jalnetra.photo.AppLogger
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter

internal suspend fun apiRequest(path: String, method: String, accessToken: String?, body: JSONObject?): Any? {
    // The query string is dropped and the length is capped at 100 characters, so logged endpoints
    // carry no parameters.
    val endpoint = path.substringBefore('?').take(100)
    val startedAt = System.currentTimeMillis()
    // Stays null in the failure log when the error happens before a response code is read, such as
    // a connect failure.
    var statusCode: Int? = null
    val connection = PhotoApi.openAbsolute(
        apiBaseUrl() + path.trimStart('/'),
        method
    )
    try {
        if (!accessToken.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
        }
        if (body != null) {
            BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { writer ->
                writer.write(body.toString())
            }
        }
        val code = connection.responseCode
        statusCode = code
        // errorStream may be null. Then raw is null and parsing the empty string fails with the
        // format error.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val raw = stream?.use { input -> BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText() }
        val json = runCatching { JSONObject(raw.orEmpty()) }.getOrElse {
            throw ApiException("服务返回格式异常（HTTP $code）")
        }
        // A 2xx reply whose code is not "OK" still fails. The server's message, or a default, and
        // its code travel in the exception.
        if (code !in 200..299 || json.optString("code") != "OK") {
            throw ApiException(json.optString("message", "请求失败"), json.optString("code"))
        }
        val data = json.opt("data") ?: JSONObject.NULL
        AppLogger.event(
            "Network",
            "api_request",
            "success",
            metadata = mapOf(
                "endpoint" to endpoint,
                "method" to method,
                "status" to code,
                "durationMs" to System.currentTimeMillis() - startedAt
            )
        )
        return data
    } catch (error: Throwable) {
        AppLogger.event(
            "Network",
            "api_request",
            result = "failure",
            metadata = mapOf(
                "endpoint" to endpoint,
                "method" to method,
                "status" to statusCode,
                "durationMs" to System.currentTimeMillis() - startedAt,
                "error" to error.javaClass.simpleName,
                "message" to error.message
            )
        )
        throw error
    } finally {
        connection.disconnect()
    }
}
