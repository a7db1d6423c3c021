/*
 * Supplies the support screens with feedback, release notes and help topics. Feedback calls pass
 * straight through to SupportRepository, while release notes and help articles are fetched from
 * PhotoApi and reshaped into ReleaseNote and HelpTopic values. Failures while fetching or mapping
 * either list are logged and replaced by an empty list.
 */
package com.jalnetra.photo.ui.profile

import android.content.Context
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.data.remote.RemoteFeedback
import com.jalnetra.photo.data.remote.SupportRepository

internal object SupportContentRepository {
    suspend fun submitFeedback(
        context: Context,
        category: String,
        content: String,
        contact: String,
        includeLogs: Boolean,
        includeCrash: Boolean,
    ): Result<String> = SupportRepository.submitFeedback(
        context = context,
        category = category,
        content = content,
        contact = contact,
        includeLogs = includeLogs,
        includeCrash = includeCrash,
    )

    suspend fun listFeedback(context: Context): Result<List<RemoteFeedback>> = SupportRepository.listFeedback(context)

    suspend fun loadReleases(): List<ReleaseNote> =
        runCatching {
            PhotoApi.changelogs().map { changelog ->
                val title = changelog.version ?: changelog.title
                // Only the part before 'T' is kept, so an ISO timestamp becomes just its date, and
                // a missing timestamp becomes an empty string.
                val date = (changelog.publishedAt ?: "").substringBefore('T')
                val category = changelog.category ?: "版本更新"
                // Each non-empty, non-heading line of the content becomes one item, with list markers stripped
                val items = changelog.content.orEmpty()
                    .lineSequence()
                    .map { it.trim().removePrefix("-").removePrefix("•").removePrefix("*").trim() }
                    .filter { it.isNotBlank() && !it.startsWith("#") }
                    .toList()
                    .ifEmpty { listOfNotNull(changelog.summary) }
                ReleaseNote(title, date, category, items)
            }
        }.onFailure {
            // After logging, the whole list falls back to empty, so one bad changelog hides all of
            // them.
            AppLogger.log("Content", "加载更新日志失败: ${it.message}")
        }.getOrDefault(emptyList())

    suspend fun loadHelpTopics(): List<HelpTopic> {
        val remoteTopics = runCatching {
            PhotoApi.helpArticles().map { article ->
                HelpTopic(article.title, article.summary.orEmpty(), article.content.orEmpty())
            }
        }.onFailure {
            AppLogger.log("Content", "加载帮助内容失败: ${it.message}")
        }.getOrDefault(emptyList())
        // The built-in topic goes first unless the server already provides one with the same title
        return if (remoteTopics.any { it.title == shootingDateHelp.title }) {
            remoteTopics
        } else {
            listOf(shootingDateHelp) + remoteTopics
        }
    }

    /**
     * trimIndent strips the shared leading indentation of the raw string while keeping its blank
     * lines as paragraph breaks.
     */
    private val shootingDateHelp = HelpTopic(
        "照片日期和拍摄时不一样",
        "从微信等应用保存的图片，日期以系统记录的拍摄时间为准",
        """
        轻相册显示的日期和系统相册一致，用的是系统保存下来的拍摄时间。用手机相机拍的照片，一般就是当时的拍摄时间。

        从微信、浏览器或其他应用把图片保存到手机时，系统常常会把拍摄时间写成保存的那一天，原来的日期不会一起写进来。保存之后，系统相册和轻相册都会显示这个新的拍摄时间。

        如果保存后的日期和你记得的拍摄月份不同，这是保存时系统写入的结果。文件里如果已经没有原来的拍摄时间，就无法再改回去。
        """.trimIndent(),
    )
}
