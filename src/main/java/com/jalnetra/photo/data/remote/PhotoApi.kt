/*
 * Exposes the app's HTTP API as suspend functions. Most public calls build a JSON body or query
 * path, pass it to the private request helper, which runs apiRequest on the IO dispatcher and
 * rejects a missing or JSON-null data value, and then map the returned JSONObject or JSONArray
 * into Remote* data classes. Calls that identify the device read InstallationIdentityStore first,
 * so that store must work with the given Context. Authenticated calls hand an access token down to
 * apiRequest, and public content calls pass none. download uses openAbsolute to talk to an
 * absolute URL over HttpURLConnection, with the timeouts and headers configured in this object.
 */
package com.jalnetra.photo.data.remote

import android.content.Context
import android.os.Build
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.auth.MembershipBenefitCatalog
import com.jalnetra.photo.data.diagnostics.DiagnosticLogMetadata
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object PhotoApi {
    /**
     * 网络请求的连接与读取超时（毫秒）。
     */
    private const val CONNECT_TIMEOUT = 12_000
    /**
     * Both timeouts are applied only in openAbsolute. The 30 s read timeout limits each blocking
     * read, not the whole transfer, so a slow but steady download can run longer than 30 s in
     * total.
     */
    private const val READ_TIMEOUT = 30_000

    /**
     * Device fields are read from Build and the default Locale and TimeZone at call time, so a
     * later locale or timezone change produces different values on the next call. The response
     * object is discarded, but post still throws if the data is missing.
     */
    suspend fun active(context: Context) {
        val identity = InstallationIdentityStore.get(context)
        post(
            "app/active",
            JSONObject()
                .put("installationId", identity.installationId)
                .put("deviceId", identity.deviceId)
                .put("installedAt", identity.installedAt)
                .put("brand", Build.BRAND)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("deviceName", Build.DEVICE)
                .put("androidVersion", Build.VERSION.RELEASE)
                .put("sdkVersion", Build.VERSION.SDK_INT)
                .put("appVersion", "1.1.2")
                .put("versionCode", 17)
                .put("channel", AppChannel.resolve(context))
                .put("locale", Locale.getDefault().toLanguageTag())
                .put("timezone", TimeZone.getDefault().id)
                .put("privacyPolicyVersion", "2026-09-02")
        )
    }

    /**
     * Only the count and installationId are sent, and the integer is passed unchanged, so zero or
     * negative values are not filtered here.
     */
    suspend fun submitSimilarityGroups(context: Context, similarityGroups: Int) {
        val identity = InstallationIdentityStore.get(context)
        post(
            "app/similarity-groups",
            JSONObject()
                .put("installationId", identity.installationId)
                .put("similarityGroups", similarityGroups)
        )
    }

    suspend fun latestVersion(versionCode: Int, channel: String = "internal"): RemoteVersion {
        // channel is URL-encoded because it is a query value, while versionCode is an Int and
        // needs no escaping.
        val json = get("app/version?platform=android&versionCode=$versionCode&channel=${channel.urlEncode()}")
        // Absent fields do not fail: the opt*OrNull helpers give null, optBoolean gives false and
        // optLong gives 0, so a missing packageSize reads as 0.
        return RemoteVersion(
            hasUpdate = json.optBoolean("hasUpdate"),
            versionName = json.optStringOrNull("latestVersion"),
            versionCode = json.optIntOrNull("latestVersionCode"),
            channel = json.optStringOrNull("channel"),
            deliveryType = json.optStringOrNull("deliveryType"),
            forceUpdate = json.optBoolean("forceUpdate"),
            packageSize = json.optLong("packageSize"),
            downloadUrl = json.optStringOrNull("downloadUrl"),
            storeUrl = json.optStringOrNull("storeUrl"),
            sha256 = json.optStringOrNull("sha256"),
            releaseNotes = json.optJSONArray("releaseNotes").strings(),
            publishedAt = json.optStringOrNull("publishedAt")
        )
    }

    /**
     * Requests a single page of at most 50 changelog entries for android.
     */
    suspend fun changelogs(): List<RemoteDocument> =
        getArray("content/changelogs?page=1&pageSize=50&platform=android").documents()

    suspend fun announcements(): List<RemoteAnnouncement> =
        getArray("announcements").run {
            (0 until length()).map { index ->
                val item = getJSONObject(index)
                // Missing id, type, title or content become 0 or an empty string instead of
                // throwing, and only summary and publishedAt keep absence as null.
                RemoteAnnouncement(
                    id = item.optLong("id"),
                    type = item.optString("type"),
                    title = item.optString("title"),
                    summary = item.optStringOrNull("summary"),
                    content = item.optString("content"),
                    publishedAt = item.optStringOrNull("publishedAt")
                )
            }
        }

    /**
     * Makes 1 + C + N sequential requests for C categories and N article summaries. For example, 2
     * categories holding 3 and 4 articles give 1 + 2 + 7 = 10 requests. If fetching one full
     * article fails, its summary is kept through runCatching. A failure while listing categories
     * or a category's articles propagates and discards the whole result.
     */
    suspend fun helpArticles(): List<RemoteDocument> {
        val result = mutableListOf<RemoteDocument>()
        // Each category string is used as the categoryId query value, URL-encoded.
        getArray("content/help/categories").strings().forEach { category ->
            getArray("content/help/articles?categoryId=${category.urlEncode()}").documents().forEach { summary ->
                result += runCatching { document("content/help/articles/${summary.id}") }.getOrDefault(summary)
            }
        }
        return result
    }

    /**
     * Exchanges the authorization code together with this installation's id for a session, which
     * authSession parses.
     */
    suspend fun loginWithWechat(context: Context, code: String): RemoteAuthSession =
        post(
            "auth/wechat/login",
            JSONObject()
                .put("code", code)
                .put("installationId", InstallationIdentityStore.get(context).installationId)
        ).authSession()

    /**
     * If the server omits the timers, expiry defaults to 180 seconds and the resend cooldown to 60
     * seconds.
     */
    suspend fun sendLoginSms(phone: String): RemotePhoneSmsResponse {
        val response = post("auth/phone/sms", JSONObject().put("phone", phone))
        return RemotePhoneSmsResponse(
            expiresInSeconds = response.optInt("expiresInSeconds", 180),
            resendInSeconds = response.optInt("resendInSeconds", 60)
        )
    }

    suspend fun loginWithPhone(context: Context, phone: String, code: String): RemoteAuthSession =
        post(
            "auth/phone/login",
            JSONObject()
                .put("phone", phone)
                .put("code", code)
                .put("installationId", InstallationIdentityStore.get(context).installationId)
        ).authSession()

    /**
     * An empty JSON object is still sent as the body. The response data is ignored, but request
     * still throws when it is missing or JSON null.
     */
    suspend fun logout(accessToken: String) {
        request("auth/logout", "POST", JSONObject(), accessToken = accessToken)
    }

    /**
     * Works the same way as logout: an empty body, the token, and an ignored result.
     */
    suspend fun cancelAccount(accessToken: String) {
        request("auth/account/cancel", "POST", JSONObject(), accessToken = accessToken)
    }

    /**
     * The token is required here, and the data must be an object for authUser to parse it.
     */
    suspend fun currentUser(accessToken: String): RemoteAuthUser =
        (request("auth/me", "GET", accessToken = accessToken) as JSONObject).authUser()

    suspend fun membershipPlans(): List<RemoteMembershipPlan> =
        getArray("memberships/plans").run {
            (0 until length()).map { index ->
                val item = getJSONObject(index)
                // Unlike most list parsers here, code, name, priceCent and durationType use get*,
                // so one plan missing any of them throws JSONException and fails the whole list.
                RemoteMembershipPlan(
                    code = item.getString("code"),
                    name = item.getString("name"),
                    priceCent = item.getLong("priceCent"),
                    durationType = item.getString("durationType"),
                    durationDays = item.optIntOrNull("durationDays"),
                    description = item.optStringOrNull("description")
                )
            }
        }

    suspend fun membershipBenefits(): RemoteMembershipBenefits =
        get("memberships/benefits").run {
            // Defaults to 3 and is raised to at least 1, so a server value of 0 or -2 becomes 1.
            // This clamped number, not the raw one, is used when each description is interpolated.
            val maxDevices = optInt("maxDevices", 3).coerceAtLeast(1)
            // A missing items array yields a benefit list with no entries instead of an error.
            val array = optJSONArray("items") ?: JSONArray()
            RemoteMembershipBenefits(
                maxDevices = maxDevices,
                items = (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    // kind defaults to FEATURE when the server omits it.
                    RemoteMembershipBenefit(
                        code = item.optString("code"),
                        kind = item.optString("kind", "FEATURE"),
                        title = item.optString("title"),
                        description = MembershipBenefitCatalog.interpolate(
                            item.optString("description"), maxDevices
                        )
                    )
                }
            )
        }

    /**
     * The order is tied to this installation's id, and membershipOrder parses the reply, requiring
     * orderNo and status.
     */
    suspend fun createMembershipOrder(context: Context, accessToken: String, planCode: String): RemoteMembershipOrder =
        (request(
            "memberships/orders", "POST", JSONObject()
                .put("planCode", planCode)
                .put("installationId", InstallationIdentityStore.get(context).installationId),
            accessToken
        ) as JSONObject).membershipOrder()

    /**
     * orderNo is URL-encoded because it becomes a path segment. The body is empty and the reply is
     * parsed like a new order.
     */
    suspend fun retryMembershipOrderPayment(accessToken: String, orderNo: String): RemoteMembershipOrder =
        (request(
            "memberships/orders/${orderNo.urlEncode()}/alipay", "POST", JSONObject(),
            accessToken
        ) as JSONObject).membershipOrder()

    /**
     * accessToken may be null, which passes no token to apiRequest. orderNo and status are
     * required, paid defaults to false and memberLevel to FREE.
     */
    suspend fun membershipOrderStatus(accessToken: String?, orderNo: String): RemoteMembershipOrderStatus =
        (request("memberships/orders/${orderNo.urlEncode()}", "GET", accessToken = accessToken) as JSONObject).let { json ->
            RemoteMembershipOrderStatus(
                orderNo = json.getString("orderNo"),
                status = json.getString("status"),
                paid = json.optBoolean("paid"),
                memberLevel = json.optString("memberLevel", "FREE"),
                memberExpireAt = json.optStringOrNull("memberExpireAt")
            )
        }

    /**
     * Calls request directly instead of getArray so that the optional token can be passed along.
     */
    suspend fun currentActivities(accessToken: String? = null): List<RemoteActivityCard> =
        (request("activities/current", "GET", accessToken = accessToken) as JSONArray).run {
            (0 until length()).map { index ->
                val item = getJSONObject(index)
                RemoteActivityCard(
                    id = item.optLong("id"),
                    title = item.optString("title"),
                    summary = item.optStringOrNull("summary"),
                    planName = item.optStringOrNull("planName"),
                    durationDays = item.optIntOrNull("durationDays"),
                    startAt = item.optStringOrNull("startAt"),
                    endAt = item.optStringOrNull("endAt"),
                    myStatus = item.optStringOrNull("myStatus")
                )
            }
        }

    /**
     * showContact defaults to true and ongoing to false when the server omits them.
     */
    suspend fun activityDetail(id: Long, accessToken: String? = null): RemoteActivityDetail {
        val json = request("activities/$id", "GET", accessToken = accessToken) as JSONObject
        // mySubmission is parsed only when present as a JSON object, and otherwise stays null.
        val sub = json.optJSONObject("mySubmission")
        return RemoteActivityDetail(
            id = json.optLong("id"),
            title = json.optString("title"),
            summary = json.optStringOrNull("summary"),
            content = json.optString("content"),
            planName = json.optStringOrNull("planName"),
            durationDays = json.optIntOrNull("durationDays"),
            startAt = json.optStringOrNull("startAt"),
            endAt = json.optStringOrNull("endAt"),
            showContact = json.optBoolean("showContact", true),
            ongoing = json.optBoolean("ongoing", false),
            mySubmission = sub?.let {
                RemoteActivitySubmission(
                    status = it.optString("status"),
                    proofLink = it.optStringOrNull("proofLink"),
                    hasImage = it.optBoolean("hasImage"),
                    reviewNote = it.optStringOrNull("reviewNote"),
                    redeemCode = it.optStringOrNull("redeemCode")
                )
            }
        )
    }

    suspend fun submitActivityProof(
        accessToken: String,
        activityId: Long,
        proofLink: String?,
        proofImage: String?,
        proofImageType: String?
    ): RemoteActivitySubmission {
        // Absent proof fields are put as JSONObject.NULL because putting a Kotlin null removes the
        // key from an org.json object, so the body always carries all three keys.
        val body = JSONObject()
            .put("proofLink", proofLink ?: JSONObject.NULL)
            .put("proofImage", proofImage ?: JSONObject.NULL)
            .put("proofImageType", proofImageType ?: JSONObject.NULL)
        val json = request("activities/$activityId/submit", "POST", body, accessToken) as JSONObject
        // Uses the same field defaults as mySubmission in activityDetail.
        return RemoteActivitySubmission(
            status = json.optString("status"),
            proofLink = json.optStringOrNull("proofLink"),
            hasImage = json.optBoolean("hasImage"),
            reviewNote = json.optStringOrNull("reviewNote"),
            redeemCode = json.optStringOrNull("redeemCode")
        )
    }

    suspend fun redeemMembershipCode(accessToken: String, code: String): RemoteRedeemResult {
        val json = request("memberships/redeem", "POST", JSONObject().put("code", code), accessToken) as JSONObject
        // memberLevel falls back to FREE and message to a default success text when the server
        // omits them.
        return RemoteRedeemResult(
            planName = json.optString("planName"),
            memberLevel = json.optString("memberLevel", "FREE"),
            memberExpireAt = json.optStringOrNull("memberExpireAt"),
            message = json.optString("message", "兑换成功")
        )
    }

    suspend fun uploadAchievementSessions(
        accessToken: String,
        sessions: List<RemoteAchievementSession>
    ): RemoteAchievementUpload {
        val array = JSONArray()
        // Sessions are serialized field by field in list order, and an empty list still sends an
        // empty sessions array.
        sessions.forEach { session ->
            array.put(
                JSONObject()
                    .put("sessionId", session.sessionId)
                    .put("kind", session.kind)
                    .put("startedAt", session.startedAt)
                    .put("endedAt", session.endedAt)
                    .put("organizedCount", session.organizedCount)
                    .put("archivedCount", session.archivedCount)
                    .put("deletedCount", session.deletedCount)
                    .put("compressedCount", session.compressedCount)
                    .put("releasedBytes", session.releasedBytes)
            )
        }
        val json = request(
            "achievement/sessions/batch", "POST", JSONObject().put("sessions", array), accessToken
        ) as JSONObject
        // Reports which sessionIds the server accepted and which it rejected. An id that appears
        // in neither list is not reported by this return value.
        return RemoteAchievementUpload(
            synced = json.optJSONArray("syncedSessionIds").strings(),
            rejected = json.optJSONArray("rejectedSessionIds").strings()
        )
    }

    /**
     * 返回一页成就会话以及服务端的 hasMore 标记；缺少 sessionId 的条目被跳过。
     */
    suspend fun achievementSessions(
        accessToken: String?,
        page: Int,
        pageSize: Int
    ): Pair<List<RemoteAchievementSession>, Boolean> {
        // page and pageSize are interpolated unchanged, and the token may be null.
        val json = request(
            "achievement/sessions?page=$page&pageSize=$pageSize",
            "GET",
            accessToken = accessToken
        ) as JSONObject
        val array = json.optJSONArray("items") ?: JSONArray()
        val sessions = (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val sessionId = item.optString("sessionId")
            if (sessionId.isBlank()) return@mapNotNull null
            RemoteAchievementSession(
                sessionId = sessionId,
                kind = item.optString("kind", "SESSION"),
                startedAt = item.optLong("startedAt"),
                endedAt = item.optLong("endedAt"),
                organizedCount = item.optInt("organizedCount"),
                archivedCount = item.optInt("archivedCount"),
                deletedCount = item.optInt("deletedCount"),
                compressedCount = item.optInt("compressedCount"),
                releasedBytes = item.optLong("releasedBytes")
            )
        }
        // hasMore defaults to false when absent.
        return sessions to json.optBoolean("hasMore")
    }

    /**
     * orderNo and status are mandatory. paymentAvailable defaults to false, orderString to null
     * and message to an empty string.
     */
    private fun JSONObject.membershipOrder(): RemoteMembershipOrder =
        RemoteMembershipOrder(
            orderNo = getString("orderNo"),
            status = getString("status"),
            paymentAvailable = optBoolean("paymentAvailable"),
            orderString = optStringOrNull("orderString"),
            message = optString("message")
        )

    /**
     * The trail is capped to its last 400 entries, each cut to 300 characters. For example, 500
     * entries of 1,000 characters send entries 101 to 500 at 300 characters each.
     * includeOperationLogs reflects whether the given trail was non-empty. A null crashReportId
     * removes the includeCrashReportId key.
     */
    suspend fun submitFeedback(context: Context, type: String, content: String, contact: String, operationTrail: List<String>, crashReportId: String?): Submission = postSubmission(
        "feedback",
        JSONObject()
            .put("type", type)
            .put("content", content)
            .put("contact", contact)
            .put("includeOperationLogs", operationTrail.isNotEmpty())
            .put("operationTrail", JSONArray(operationTrail.takeLast(400).map { it.take(300) }))
            .put("includeCrashReportId", crashReportId)
            .put("installationId", InstallationIdentityStore.get(context).installationId)
            .put("appVersion", "1.1.2")
            .put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("sdkVersion", Build.VERSION.SDK_INT)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("timezone", TimeZone.getDefault().id)
            .put("reportedAt", Instant.now().toString())
            .put("diagnosticSessionId", AppLogger.diagnosticSessionId())
    )

    suspend fun listFeedback(context: Context): List<RemoteFeedback> {
        val identity = InstallationIdentityStore.get(context)
        // installationId is URL-encoded into the query so that the server can filter feedback by
        // this installation.
        val response = getArray("feedback?installationId=${identity.installationId.urlEncode()}")
        return (0 until response.length()).map { index ->
            val item = response.getJSONObject(index)
            RemoteFeedback(
                id = item.optString("id"),
                type = item.optString("type"),
                content = item.optString("content"),
                contact = item.optStringOrNull("contact"),
                status = item.optString("status"),
                reply = item.optStringOrNull("reply"),
                createdAt = item.optStringOrNull("createdAt"),
                repliedAt = item.optStringOrNull("repliedAt")
            )
        }
    }

    suspend fun submitCrash(context: Context, report: String, operationTrail: List<String>): Submission {
        // A blank report throws IllegalArgumentException before any identity lookup or network
        // call.
        require(report.isNotBlank()) { "暂无可上报的有效崩溃报告" }
        // A fresh UUID is made on every call, so submitting the same report twice produces two
        // distinct crash ids.
        val crashId = UUID.randomUUID().toString()
        // Picks the first line containing Exception or Error anywhere in it, or an empty string
        // when no line matches.
        val firstLine = report.lineSequence().firstOrNull { it.contains("Exception") || it.contains("Error") }.orEmpty()
        // The trimmed text before the first colon becomes the type. For example,
        // "java.lang.IllegalStateException: boom" gives that class name, and the message below
        // becomes "boom". An empty result becomes UnknownException, and takeLast(200) keeps the
        // end of a long name.
        val exceptionType = firstLine.substringBefore(':').trim().ifBlank { "UnknownException" }.takeLast(200)
        // Metadata is resolved from the report text itself. uploadAppVersion and uploadVersionCode
        // then decide the version fields, with a null versionCode sent as JSON null so the key
        // stays present.
        val diagnosticMetadata = DiagnosticLogMetadata.resolve(
            log = report,
            sessionId = "crash",
            currentAppVersion = "1.1.2",
            currentVersionCode = 17
        )
        // Size caps: the message is limited to 8,000 characters and the stack trace to 200,000,
        // and the trail keeps its last 100 entries at 200 characters each.
        return postSubmission(
            "crashes",
            JSONObject()
                .put("crashId", crashId)
                .put("installationId", InstallationIdentityStore.get(context).installationId)
                .put("occurredAt", Instant.now().toString())
                .put("exceptionType", exceptionType)
                .put("message", firstLine.substringAfter(':', "").trim().take(8000))
                .put("stackTrace", report.take(200_000))
                .put("threadName", "unknown")
                .put("appVersion", diagnosticMetadata.uploadAppVersion("1.1.2"))
                .put(
                    "versionCode",
                    diagnosticMetadata.uploadVersionCode("1.1.2", 17)
                        ?: JSONObject.NULL
                )
                .put("androidVersion", Build.VERSION.RELEASE)
                .put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("operationTrail", JSONArray(operationTrail.takeLast(100).map { it.take(200) }))
        )
    }

    /**
     * 运行日志通过独立的 diagnostics 接口上传，每次提交生成新的 diagnosticId。
     */
    suspend fun submitDiagnostics(
        context: Context,
        sessionId: String,
        log: String,
        sourceAppVersion: String?,
        sourceVersionCode: Int?
    ): Submission {
        // appVersion and versionCode describe the build that wrote the log, while the uploader
        // fields record the build sending it. A null source value removes its key. Only the first
        // 500,000 characters of the log are sent.
        val payload = JSONObject()
            .put("diagnosticId", UUID.randomUUID().toString())
            .put("installationId", InstallationIdentityStore.get(context).installationId)
            .put("sessionId", sessionId)
            .put("capturedAt", Instant.now().toString())
            .put("appVersion", sourceAppVersion)
            .put("versionCode", sourceVersionCode)
            .put("uploaderAppVersion", "1.1.2")
            .put("uploaderVersionCode", 17)
            .put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("sdkVersion", Build.VERSION.SDK_INT)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("timezone", TimeZone.getDefault().id)
            .put("operationLog", log.take(500_000))
        return postSubmission("diagnostics", payload)
    }

    /**
     * Runs on the IO dispatcher, and onProgress is invoked on that thread once per buffer, so UI
     * callers must switch threads themselves. It throws IllegalStateException on a non-2xx status,
     * an empty body, or a byte count that differs from a positive expectedSize.
     */
    suspend fun download(url: String, target: File, expectedSize: Long, onProgress: (Int) -> Unit) {
        withContext(Dispatchers.IO) {
            val connection = openAbsolute(url, "GET")
            try {
                check(connection.responseCode in 200..299) { "安装包下载失败" }
                // 读取完整响应，并按元数据声明的字节数校验完整性。
                val total = expectedSize
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        // A Long counter, so files larger than 2 GB are counted correctly.
                        var position = 0L
                        while (true) {
                            val read = input.read(buffer)
                            // read returns -1 at end of stream, and a zero also ends the loop.
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            position += read
                            // Multiplying before dividing keeps integer precision. For example,
                            // 512,000 of 2,048,000 bytes gives 51,200,000 / 2,048,000 = 25.
                            // coerceIn keeps the value within 0 to 100 if more bytes arrive than
                            // declared. No progress is reported when expectedSize is 0 or less.
                            if (total > 0) onProgress(((position * 100L) / total).toInt().coerceIn(0, 100))
                        }
                        // When this check fails, the partially written file remains at target,
                        // because this method does not delete it.
                        check(position > 0 && (total <= 0 || position == total)) { "安装包下载不完整" }
                    }
                }
            } finally {
                // Runs after both streams are closed, and also when the status check throws.
                connection.disconnect()
            }
        }
    }

    /**
     * helpArticles uses this to fetch a full article object by its id.
     */
    private suspend fun document(path: String): RemoteDocument = get(path).document()

    /**
     * The reply must contain an id, or getString throws, and accepted defaults to false.
     */
    private suspend fun postSubmission(path: String, body: JSONObject): Submission =
        post(path, body).run { Submission(id = getString("id"), accepted = optBoolean("accepted")) }

    /**
     * get and getArray cast without checking, so data of the other JSON shape surfaces as
     * ClassCastException rather than IOException.
     */
    private suspend fun get(path: String): JSONObject = request(path, "GET") as JSONObject

    private suspend fun getArray(path: String): JSONArray = request(path, "GET") as JSONArray

    private suspend fun post(path: String, body: JSONObject): JSONObject =
        request(path, "POST", body) as JSONObject

    /**
     * Every call goes through apiRequest, so a failure arrives as ApiException with the server's
     * code (AUTH_EXPIRED, AUTH_REQUIRED, ...).
     */
    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        accessToken: String? = null
    ): Any = withContext(Dispatchers.IO) {
        // A JSON-null data value is rejected the same way as a missing one, so callers never
        // receive JSONObject.NULL.
        apiRequest(path, method, accessToken, body)
            ?.takeIf { it != JSONObject.NULL } ?: throw IOException("响应缺少 data 字段")
    }

    /**
     * Only configures the connection; nothing is sent until the caller reads responseCode or a
     * stream. The JSON headers are set even when download fetches a binary package.
     */
    internal fun openAbsolute(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-App-Version", "1.1.2")
            doInput = true
            // Enabled only for POST and PUT, so a GET connection never opens an output stream.
            doOutput = method == "POST" || method == "PUT"
        }
}
